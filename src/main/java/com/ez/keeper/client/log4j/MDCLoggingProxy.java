package com.ez.keeper.client.log4j;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * A dynamic proxy that sets MDC (Mapped Diagnostic Context, 
 * {@code org.slf4j.MDC}) properties for any method invocation on the target
 * object.
 */
public class MDCLoggingProxy {

	private final static Logger L = LoggerFactory.getLogger(MDCLoggingProxy.class);
	
	/**
	 * Creates a dynamic proxy that implements a target object interface,
	 * delegates calls to target and sets MDC context with provided values for
	 * each method invocation. Objects stored in MDC context are converted to
	 * String using {@code toString} method.
	 * 
	 * @param object - Target objects.
	 * @param clazz - Target object class.
	 * @param key - MDC context key.
	 * @param valueProvider - MDC context value provider.
	 * 
	 * @param <C> - Target object type (implements provided interface).
	 * @param <I> - Interface class.
	 * 
	 * @return A proxy instance.
	 */
	@SuppressWarnings("unchecked")
	public static <I,C> I createProxy(C object, Class<I> clazz, String key, Object valueProvider) {
		if (object == null) {
			throw new IllegalArgumentException("object is null");
		}
		
		if (clazz == null) {
			throw new IllegalArgumentException("clazz is null");
		}

		if (valueProvider == null) {
			throw new IllegalArgumentException("valueProvider is null");
		}

		// The proxy is defined in the target's class loader and implements only clazz, so callers
		// reach only the methods declared on that interface.
		return (I) Proxy.newProxyInstance(
				object.getClass().getClassLoader(),
				new Class[]{clazz},
				new NDCInvocationHandler(object, key, valueProvider));
	}
	
	/**
	 * NDC {@code InvocationHandler}. Makes sure that provided NDC value
	 * associated with a key is stored in MDC context when any method is invoked
	 * on the handler object.
	 */
	private static class NDCInvocationHandler implements InvocationHandler {
		
		private String key;
		private Object valueProvider;
		
		private Object target;

		NDCInvocationHandler(Object target, String key, Object valueProvider) {
			this.key = key;
			this.valueProvider = valueProvider;
			this.target = target;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			
			// First do some book-keeping and save current MDC value.
			Object oldValue = MDC.get(key);
			// A non-null value was set by an enclosing call; it is kept so the finally block can
			// restore it.
			if (oldValue != null) {
				if (L.isTraceEnabled()) {
					L.trace("Key already in context: " + key);
				}
			}
			
			// toString is called on every invocation, so a provider whose string form changes
			// supplies its current value to each call.
			MDC.put(key, valueProvider.toString());
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException ex) {
				// Reflective calls wrap the target's exception; it is rethrown as-is, checked or
				// not, so callers catch what the interface declares.
				throw ex.getCause();
			} finally {
				// Restore the previous MDC value. Remove key if it didn't
				// exist before.
				MDC.remove(key);
				// Putting the outer value back after the remove lets nested proxied calls that
				// share a key unwind correctly.
				if (oldValue != null) {
					MDC.put(key, oldValue.toString());
				}
			}
		}
		
	}
}
