package com.branemex.xgw2000.impl.homebus.admin;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.function.Function;

/**
 * Test helper: an object of an interface whose methods answer by name from a table of name,
 * answer pairs; a Function answer gets the call's arguments.
 */
class Fake {

	@SuppressWarnings("unchecked")
	static <T> T of(Class<T> type, Object... answers) {
		HashMap<String, Object> table = new HashMap<>();
		for (int i = 0; i < answers.length; i += 2) {
			table.put((String) answers[i], answers[i + 1]);
		}
		return type.cast(Proxy.newProxyInstance(Fake.class.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
			Object answer = table.get(method.getName());
			return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
		}));
	}
}
