package com.example.hello;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Example test of the component: runs against the classes deployed into WT_HOME. */
public class HelloTest {
	@Test
	public void greetsWithTheTextOfHelloProperties() {
		assertEquals("Hello from the example component", Hello.greeting());
	}
}
