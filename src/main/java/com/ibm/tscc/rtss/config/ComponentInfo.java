package com.ibm.tscc.rtss.config;

/**
 * Names one component's preferences, for example Admin / Configuration / Registration.
 */
public class ComponentInfo {

	private String product;
	private String component;
	private String subcomponent;

	public ComponentInfo(String product, String component, String subcomponent) {
		this.product = product;
		this.component = component;
		this.subcomponent = subcomponent;
	}

	/**
	 * @return the three names joined by dots, for example "Admin.Configuration.Registration"
	 */
	public String getQualifiedName() {
		// A null part is written as "null", for example "Admin.null.Registration", and the file
		// looked up then has that name.
		return product + "." + component + "." + subcomponent;
	}
}
