#!/bin/sh
# Starts the app in its host, Robolectric, and reads actions from standard input (see README.md).
#   ./start.sh                                  the manifest's launcher
#   ./start.sh ACTIVITY_CLASS [key=value ...]   a named activity with string extras, like `am start`
#   ./start.sh --files DIR ...                  the file host on 8766 serves DIR instead of ./files
set -e
files=files
if [ "${1:-}" = "--files" ]; then files=$(realpath -m "$2"); shift 2; fi
cd "$(dirname "$0")"
if [ ! -f target/start-classpath.txt ] || [ pom.xml -nt target/start-classpath.txt ]; then
  mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt >&2
else
  mvn -q -B -o test-compile >&2
fi
activity="${1:-}"
[ $# -gt 0 ] && shift
extras=$(printf '%s;' "$@")
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -Dstart.activity="$activity" -Dstart.extras="$extras" -Dstart.files="$files" \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" org.junit.runner.JUnitCore start.AppStart
