/*
 * Fastjson serializer for springfox Json values that writes the wrapped value() string straight
 * into the output, so it appears as raw JSON instead of a quoted string.
 */
package crashreport.json;

import java.lang.reflect.Type;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializer implements ObjectSerializer {
	
	public static final JsonValueSerializer INSTANCE = new JsonValueSerializer();

	@Override
	public void write(JSONSerializer s, Object object, Object fieldName, Type fieldType, int features) {
		Json json = (Json) object;
		s.getWriter().write(json.value());
	}
}
