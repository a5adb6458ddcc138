// Stand-in for the maker's JSON library, which cannot be had: it turns maps, strings and numbers
// into JSON text by handing on to Jackson.
package com.ez.json.tools.binding;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonGenerator {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String toJsonString(Object value) throws IOException {
		return MAPPER.writeValueAsString(value);
	}
}
