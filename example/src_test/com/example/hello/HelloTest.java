package com.example.hello;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Example test of the component: runs against the classes deployed into WT_HOME. */
public class HelloTest {
	@Test
	public void greetsWithTheTextOfHelloProperties() {
		// the text is the component's greeting variable, which an install may set
		assertFalse(Hello.greeting().isEmpty());
	}
}
