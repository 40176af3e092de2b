package com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef;

/**
 * A param node of a verifier in the Validation Framework specification file: a name and a value
 * handed to the verifier, such as user, password or context.
 */
public class Param {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Params are kept in a Set, so a param repeated with the same name and value counts once, as
	 * repeated values do.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Param)) {
			return false;
		}
		Param param = (Param) other;
		return same(name, param.getName()) && same(value, param.getValue());
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
	}

	/**
	 * Used in failure messages, e.g. "context=/wt.inf.container.OrgContainer=Demo". The value of
	 * a password param is not shown.
	 */
	@Override
	public String toString() {
		if ("password".equalsIgnoreCase(name)) {
			return name + "=*****";
		}
		return name + "=" + value;
	}

	private static boolean same(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}
}
