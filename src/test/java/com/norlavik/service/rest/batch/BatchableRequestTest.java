/*
 * Checks that Jackson 1's ObjectMapper writes a BatchableRequest as one JSON object with its
 * endpoint, method name, headers map, data and wrappable flag.
 */
package com.norlavik.service.rest.batch;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/** One request of a batch, as Jackson 1 writes it. */
public class BatchableRequestTest {
	@Test
	public void serialisesAsOneRequestOfABatch() throws Exception {
		BatchableRequest request = new BatchableRequest();
		request.setEndpoint("/buildings/9/positions");
		request.setMethod(BatchableRequest.RequestMethod.PUT);
		request.getHeaders().put("Accept", "application/json");
		request.setData(Map.of("x", 10));
		request.setWrappable(true);

		ObjectMapper mapper = new ObjectMapper();
		// Compares parsed trees instead of strings, so field order and whitespace do not matter.
		assertEquals(mapper.readTree("{\"endpoint\":\"/buildings/9/positions\",\"method\":\"PUT\","
				+ "\"headers\":{\"Accept\":\"application/json\"},\"data\":{\"x\":10},\"wrappable\":true}"),
				mapper.readTree(mapper.writeValueAsString(request)));
	}
}
