package com.nortetix.shared;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.jetbrains.annotations.NotNull;

public class ReflectionUtils {
    /**
     * Follows the field names as a path, with each value becoming the source for the next name. A
     * Class source reads a static field. Each lookup also searches superclasses.
     */
    public static <T> T getFieldValue(@NotNull Object source, @NotNull String... fieldNames) throws ReflectionFieldException {
        StringBuilder errorMessage = new StringBuilder();
        Object currentSource = source;
        String delimiter = "";
        for (String fieldName : fieldNames) {
            Object instance;
            Class<?> whichClass;
            // A null part-way along the path fails with the path walked so far.
            if (currentSource == null) {
                errorMessage.append(delimiter).append("null:").append(fieldName);
                throw new ReflectionFieldException(errorMessage.toString(), null, fieldName, null, null);
            }
            if (currentSource instanceof Class) {
                instance = null;
                whichClass = (Class<?>)currentSource;
            } else {
                instance = currentSource;
                whichClass = currentSource.getClass();
            }
            // The message accumulates the path in the form "Class:field -> Class:field".
            errorMessage.append(delimiter).append(whichClass.getName()).append(":").append(fieldName);
            delimiter = " -> ";

            NoSuchFieldException noSuchField = null;
            Class<?> whichSubclass = whichClass;
            while (whichClass != null) {
                try {
                    Field field = whichClass.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    currentSource = field.get(instance);
                    // Cleared because a superclass declared the field after a subclass lacked it.
                    noSuchField = null;
                    break;
                } catch (NoSuchFieldException e) {
                    // Keeps the first NoSuchFieldException, the one from the most specific class,
                    // for reporting.
                    if (noSuchField == null) noSuchField = e;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                whichClass = whichClass.getSuperclass();
            }
            if (noSuchField != null)
            {
                throw new ReflectionFieldException(errorMessage.toString(), whichSubclass, fieldName, instance, noSuchField);
            }
        }
        return (T)currentSource;
    }

    /**
     * Invokes the method named methodName using reflection with the given parameters, searching the class and its
     * superclasses. A method matches when each declared parameter type (a primitive type as its wrapper class) is
     * assignable from the runtime class of the corresponding parameter.
     *
     * @param source Source to invoke method on.
     * @param methodName method to call.
     * @param parameters parameters to invoke the method with.
     * @param <T> Result type of the method invocation.
     * @return Result of invoking the method on the source object.
     */
    public static <T> T getMethodResult(@NotNull Object source, @NotNull String methodName, Object... parameters) {
        String similarName = null;
        Class<?> currentClass = source.getClass();
        Set<String> allMethods = new HashSet<>();
        // Subclass declarations are checked before superclass ones. Within one class,
        // getDeclaredMethods order is unspecified, so among several matching overloads the first
        // one found is invoked.
        do {
            Method[] declaredMethods = currentClass.getDeclaredMethods();
            nextMethod:
            for (Method method : declaredMethods) {
                allMethods.add(method.getName());
                if (!methodName.equals(method.getName())) {
                    // Remembers a case-insensitive match so the error can suggest it.
                    if (methodName.equalsIgnoreCase(method.getName())) {
                        similarName = method.getName();
                    }
                    continue;
                }
                Class<?>[] paramTypes = method.getParameterTypes();
                if (paramTypes.length != parameters.length) {
                    continue;
                }
                //All parameters must be assignable to the declared types, a primitive type taking its wrapper class.
                for (int n = 0; n < paramTypes.length; n++) {
                    // Each parameter's getClass is called, so null arguments throw
                    // NullPointerException.
                    if (!ClassUtils.primitiveToWrapper(paramTypes[n]).isAssignableFrom(parameters[n].getClass())) {
                        continue nextMethod;
                    }
                }
                try {
                    // Allows private and protected methods to be called.
                    method.setAccessible(true);
                    //noinspection unchecked
                    return (T)method.invoke(source, parameters);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // An exception thrown by the method arrives as the cause of an
                    // InvocationTargetException inside this RuntimeException.
                    throw new RuntimeException(e);
                }
            }
            currentClass = currentClass.getSuperclass();
        } while (currentClass != null);
        //No matching method found.
        List<Class<?>> paramTypes = new ArrayList<>(parameters.length);
        for (Object parameter : parameters) {
            paramTypes.add(parameter.getClass());
        }
        String msg = "There is no method named '" + methodName + "' defined in class " + source.getClass() + " with these parameter types: " + paramTypes;
        if (similarName != null) {
            msg += ". Perhaps you meant to call '" + similarName + "'?";
        }
        // Names from the whole class hierarchy are listed, sorted and without duplicates.
        ArrayList<String> allMethodsSorted = new ArrayList<>(allMethods);
        Collections.sort(allMethodsSorted);
        msg += "\nComplete list of methods: " + allMethodsSorted;
        throw new RuntimeException(msg);
    }
}
