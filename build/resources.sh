#!/bin/sh
# Run by the pom (generate-sources): puts each AAR's classes on the class path, links the app's and the AARs'
# resources with Debian's aapt into target/res.apk and R classes in target/gen, and builds the empty native
# libraries of stubs/native for this JVM.
set -e
T=target
mkdir -p $T/classes $T/gen $T/aar-res $T/native
pkgs=""
resdirs=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/aar-res/$name
  if [ ! -f "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    (cd "$out" && jar xf "../../../$aar" AndroidManifest.xml res classes.jar 2>/dev/null || true)
    if [ -f "$out/classes.jar" ]; then (cd $T/classes && jar xf "../../$out/classes.jar"); rm "$out/classes.jar"; fi
    if [ -f "$out/res/values/values.xml" ]; then
      sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' \
        "$out/res/values/values.xml"
    fi
    touch "$out/.done"
  fi
  if [ -d "$out/res" ] && [ -n "$(ls "$out/res")" ]; then
    resdirs="$resdirs -S $out/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $resdirs --auto-add-overlay \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F $T/res.apk
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
