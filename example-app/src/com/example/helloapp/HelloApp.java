package com.example.helloapp;

/** Example class of the component that depends on the Hello component. */
public class HelloApp {
	public static String name() {
		return "HelloApp";
	}
}
