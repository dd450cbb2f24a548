package com.nortetix.fmkit;

import com.nortetix.shared.StringUtils;

import java.lang.reflect.Method;

/**
 * One {@link FMFunction} method of a plug-in: its name and prototype, the parameter counts FileMaker allows,
 * and the conversion of FileMaker's values (text) to the method's parameter types.
 */
public class PluginFunction implements StaticFunction {
    private final Method method;
    private final String prototype;
    private final int minParams;
    private final int maxParams;

    public PluginFunction(Plugin plugin, Method method) {
        this.method = method;
        String prototype = method.getAnnotation(FMFunction.class).prototype();
        if (prototype.isEmpty()) {
            try {
                // Looks up a public no-argument method named name + "Prototype", e.g. fooPrototype
                // for foo.
                prototype = (String) plugin.getClass().getMethod(method.getName() + "Prototype").invoke(plugin);
            }
            catch (ReflectiveOperationException e) {
                // No prototype method: the function takes no parameters.
            }
        }
        this.prototype = prototype;
        // "a ; b { ; c ; d }" takes 2 to 4 parameters; "..." has no maximum (-1).
        int brace = prototype.indexOf('{');
        // Parameters before the brace are required. A "..." outside the braces counts toward the
        // minimum, e.g. "a ; ..." gives a minimum of 2 and no maximum.
        minParams = countParams(brace < 0 ? prototype : prototype.substring(0, brace));
        maxParams = prototype.contains("...") ? -1 : minParams + countParams(brace < 0 ? "" : prototype.substring(brace).replaceAll("[{}]", ""));
    }

    private static int countParams(String prototypePart) {
        int count = 0;
        // An empty or blank part gives 0, because split yields one blank entry.
        for (String each : prototypePart.split(";")) {
            if (!each.isBlank()) {
                count++;
            }
        }
        return count;
    }

    public String getName() {
        return method.getName();
    }

    public String getPrototype() {
        return prototype;
    }

    public int getMinParams() {
        return minParams;
    }

    public int getMaxParams() {
        return maxParams;
    }

    /**
     * FileMaker's values as the method's parameters: a trailing String[] takes the rest of the values,
     * and an absent or empty value is null, 0, false or an empty array.
     */
    public Object[] convertParameters(String[] values) {
        Class<?>[] types = method.getParameterTypes();
        Object[] result = new Object[types.length];
        for (int n = 0; n < types.length; n++) {
            // A String[] takes every value from its position on. Parameters after it still read
            // values[n] by their own position.
            if (types[n] == String[].class) {
                // Math.max keeps the length at 0 when fewer values came, e.g. 1 value for a
                // String[] at position 2.
                String[] rest = new String[Math.max(0, values.length - n)];
                for (int i = 0; i < rest.length; i++) {
                    // Each element goes through convert, so empty values become null.
                    rest[i] = (String) convert(String.class, values[n + i]);
                }
                result[n] = rest;
            }
            else {
                result[n] = convert(types[n], n < values.length ? values[n] : null);
            }
        }
        return result;
    }

    private static Object convert(Class<?> type, String value) {
        boolean empty = StringUtils.isEmpty(value);
        if (type == String.class) {
            // FileMaker's returns become Java line breaks; convertLineBreaksToFileMaker does the
            // reverse.
            return empty ? null : value.replace("\r", "\n");
        }
        if (type == int.class) {
            // The cast truncates toward zero: "2.9" gives 2 and "-2.9" gives -2. Non-numbers throw
            // NumberFormatException.
            return empty ? 0 : (int) Double.parseDouble(value.trim());
        }
        if (type == double.class) {
            return empty ? 0.0 : Double.parseDouble(value.trim());
        }
        if (type == boolean.class) {
            if (empty) {
                return false;
            }
            try {
                // Any nonzero number is true, e.g. "0.0" gives false and "2" gives true. Otherwise
                // only "true", in any case, is true.
                return Double.parseDouble(value.trim()) != 0;
            }
            catch (NumberFormatException e) {
                return "true".equalsIgnoreCase(value.trim());
            }
        }
        // Other types, such as Integer or long, fail here at call time, not at registration.
        throw new IllegalArgumentException("Parameters of type " + type.getName() + " are not supported");
    }

    public Object invoke(Plugin plugin, Object[] params) throws Exception {
        // Exceptions from the method arrive wrapped in InvocationTargetException.
        return method.invoke(plugin, params);
    }

    public String toString() {
        return getName();
    }
}
