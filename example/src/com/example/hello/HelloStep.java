package com.example.hello;

/** Java step of the example's extension: prints the greeting with its arguments. */
public class HelloStep {
	public static void main(String[] args) {
		System.out.println(Hello.greeting() + " " + String.join(" ", args));
	}
}
