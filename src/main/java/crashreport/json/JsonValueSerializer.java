package crashreport.json;

import java.lang.reflect.Type;

import n.o0_2;
import n.z0_2;

import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializer implements z0_2 {
	
	public static final JsonValueSerializer INSTANCE = new JsonValueSerializer();

	/**
	 * Any object that is not a Json fails at the cast with ClassCastException.
	 */
	@Override
	public void a(o0_2 s, Object object, Object fieldName, Type fieldType, int features) {
		Json json = (Json) object;
		s.p().write(json.value());
	}
}
