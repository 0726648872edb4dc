package com.ibm.tscc.rtss.spif;

/**
 * Hands out the runtime services of the RTSS components.
 */
public class SecurityServiceFactory {

	/**
	 * @param serviceClassName the class that implements the service
	 * @return a new instance of that class
	 */
	public static Object getRuntimeService(String serviceClassName) {
		try {
			// The class needs an accessible no-argument constructor. Each call returns a new
			// instance, never a shared one.
			return Class.forName(serviceClassName).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No runtime service " + serviceClassName, e);
		}
	}
}
