package com.example.hello;

/**
 * A modeled class: Greeting.ClassInfo.ser beside it describes it, and db/sql/com/example/hello/create_Greeting_Table.sql
 * makes its table.
 */
public class Greeting {
	private String name;

	public String getName() {
		return name;
	}
}
