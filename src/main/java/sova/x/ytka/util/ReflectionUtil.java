/*
 * Static helpers read, write and call fields and methods by name through reflection, opening
 * private access before each use. Overloads without a class argument resolve against the
 * instance's runtime class, so members declared only in a superclass need the overload that takes
 * a class. Failures are printed and become null or a no-op instead of being thrown; setFinalField
 * is the exception and propagates its errors.
 */
package sova.x.ytka.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtil {

	public static void setFinalField(final Field field, final Object instance, final Object newValue) throws NoSuchFieldException,
			SecurityException, IllegalArgumentException, IllegalAccessException {
		Field fieldType;
		try {
			// Tries accessFlags first and falls back to modifiers, so the code uses whichever of
			// the two fields the runtime's Field class declares.
			fieldType = Field.class.getDeclaredField("accessFlags");
		} catch (final NoSuchFieldException e) {
			fieldType = Field.class.getDeclaredField("modifiers");
		}
		fieldType.setAccessible(true);
		// Clearing the FINAL bit on the field object comes before set(), so that the write to a
		// final field goes through.
		fieldType.setInt(field, field.getModifiers() & ~Modifier.FINAL);
		field.setAccessible(true);
		field.set(instance, newValue);
	}

	public static <T> T getObject(final Object instance, final String name) {
		return getObject(instance, instance.getClass(), name);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getObject(final Object instance, final Class<?> clz, final String name) {
		T o;
		try {
			final Field f = clz.getDeclaredField(name);
			f.setAccessible(true);
			o = (T) f.get(instance);
		} catch (final Exception e) {
			e.printStackTrace();
			o = null;
		}
		return o;
	}

	public static void setObject(final Object instance, final String name, final Object obj) {
		setObject(instance, instance.getClass(), name, obj);
	}

	public static void setObject(final Object instance, final Class<?> clz, final String name, final Object obj) {
		try {
			final Field f = clz.getDeclaredField(name);
			f.setAccessible(true);
			f.set(instance, obj);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static Object invokeMethod(final Object instance, final String name) {
		return invokeMethod(instance, name, new Class<?>[0]);
	}

	public static Object invokeMethod(final Object instance, final String name, final Class<?>[] params, final Object... objects) {
		return invokeMethod(instance, instance.getClass(), name, params, objects);
	}

	public static Object invokeMethod(final Object instance, final Class<?> clz, final String name, final Class<?>[] params, final Object... objects) {
		Object o;
		try {
			// If getMethod fails it returns null, so invoke then throws, and the catch below turns
			// that into a null result.
			final Method m = getMethod(clz, name, params);
			o = m.invoke(instance, objects);
		} catch (final Exception e) {
			e.printStackTrace();
			o = null;
		}
		return o;
	}

	public static Method getMethod(final Class<?> clz, final String name, final Class<?>... params) {
		Method m;
		try {
			m = clz.getDeclaredMethod(name, params);
			m.setAccessible(true);
		} catch (final Exception e) {
			e.printStackTrace();
			m = null;
		}
		return m;
	}
}
