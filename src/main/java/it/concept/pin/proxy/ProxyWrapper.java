/*
 * Puts a dynamic proxy of a given interface in front of an object and sends each interface call to
 * a method of the same name, found by reflection on that object. Arguments and results are
 * converted along the way. createProxy may first wrap the object in the adapter class named by
 * @ProxyAdapter on its class. invoke looks the method up with invokePojoMethod and falls back from
 * the adapter to its inner pojo. It then converts a @Model result, or a non-empty collection whose
 * first element is a @Model, with PinManager.toModel. Target and context are fixed at construction
 * and shared by every call on the proxy.
 */
package it.concept.pin.proxy;

import it.concept.pin.Context;
import it.concept.pin.PinManager;
import it.concept.pin.annotations.CollectionMap;
import it.concept.pin.annotations.Model;
import it.concept.pin.annotations.Parameters;
import it.concept.pin.annotations.ProxyAdapter;
import it.concept.pin.exceptions.PinException;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class acts as a proxy wrapper around pojo objects
 */
public class ProxyWrapper implements InvocationHandler {
    private Object target;
    /**
     * Passed unchanged to every PinManager conversion made for calls on this proxy.
     */
    private Context context;

    /**
     * Create the proxy instance
     */
    public static Object createProxy(final Class<?> interfaceType, final Object target, final Context context) throws InstantiationException,
            IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        Object targetObject = target;
        // When the annotation is present, the adapter replaces the target, and the original object
        // is reached only through the fallback in invoke.
        ProxyAdapter pojoProxy = targetObject.getClass().getAnnotation(ProxyAdapter.class);
        if (pojoProxy != null) {
            // getConstructor finds only a public constructor whose single parameter is exactly the
            // object's runtime class; a constructor declared for a supertype is not found, and
            // NoSuchMethodException propagates.
            Constructor<?> pojoProxyConstructor = pojoProxy.value().getConstructor(targetObject.getClass());
            targetObject = pojoProxyConstructor.newInstance(targetObject);
        }
        // The proxy implements only interfaceType, so every call on it, including equals, hashCode
        // and toString, reaches invoke.
        return Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class[] { interfaceType },
                new ProxyWrapper(targetObject, context));
    }

    /**
     * The private constructor
     */
    private ProxyWrapper(final Object target, final Context context) {
        this.target = target;
        this.context = context;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        // Stays null when the called method returns null or is void.
        Object returnObj = null;
        InvokedMethodResult invokedMethodResult = null;
        try {
            try {
                /* in case when we got pojo with proxy adapter first try on proxy adapter level. if not successful then try on inner pojo */
                invokedMethodResult = invokePojoMethod(target, method.getName(), args, context);
            } catch (final NoSuchMethodException e) {
                // Only an AbstractProxyAdapter target gets a second attempt; any other missing
                // method is rethrown and wrapped below.
                if (target instanceof AbstractProxyAdapter) {
                    invokedMethodResult = invokePojoMethod(((AbstractProxyAdapter) target).getPojo(), method.getName(), args, context);
                } else {
                    throw e;
                }
            }
            final Object result = invokedMethodResult.getResult();
            if (result != null) {
                // The annotation is checked on the runtime class of the result, not on the
                // declared return type.
                final Model pinAnnotation = result.getClass().getAnnotation(Model.class);
                if (pinAnnotation != null) {
                    returnObj = PinManager.toModel(result, context);
                } else if (result instanceof Collection<?>) {
                    final CollectionMap annotation = invokedMethodResult.getInvokedMethod().getAnnotation(
                            CollectionMap.class);
                    final Collection<?> resultCollection = (Collection<?>) result;
                    // An empty collection is returned as it is, since it has no element to test
                    // for @Model.
                    if (resultCollection.size() > 0) {
                        // Only the first element decides. If it is a @Model, every element is
                        // converted; for example, a list of three annotated pojos becomes a new
                        // collection of three models.
                        final Model resultPinAnnotation = resultCollection.toArray()[0].getClass().getAnnotation(
                                Model.class);
                        if (resultPinAnnotation != null) {
                            // The target collection type comes from @CollectionMap on the invoked
                            // method when that names a Collection type. Otherwise it is made by
                            // PinManager.newCollection from the runtime class of the returned collection.
                            Collection<Object> newCollection = (annotation != null) && (annotation.model() != null)
                                    && Collection.class.isAssignableFrom(annotation.model()) ? PinManager.newInstance((Class<Collection<Object>>) annotation
                                    .model()) : PinManager.newCollection(invokedMethodResult.getResult().getClass());
                            for (final Object item : resultCollection) {
                                newCollection.add(PinManager.toModel(item, context));
                            }
                            returnObj = newCollection;
                        } else {
                            returnObj = result;
                        }
                    } else {
                        returnObj = result;
                    }
                } else {
                    returnObj = result;
                }
            }
        } catch (final Exception e) {
            // Checked exceptions from lookup, reflection or conversion, including
            // NoSuchMethodException, leave the proxy wrapped in a RuntimeException.
            throw new RuntimeException(e);
        }
        return returnObj;
    }

    /**
     * Maps each argument to its runtime class and keeps null for a null argument, so isTypeMatches
     * treats it as a wildcard; a null array yields null.
     */
    private Class<?>[] getClasses(final Object[] args) {
        Class[] argClasses = null;
        if (args != null) {
            argClasses = new Class[args.length];
            for (int i = 0; i < args.length; ++i) {
                argClasses[i] = args[i] != null ? args[i].getClass() : null;
            }
            return argClasses;
        }
        return argClasses;
    }

    private InvokedMethodResult invokePojoMethod(final Object pojo, final String name, final Object[] args, final Context context) throws NoSuchMethodException,
            PinException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        final InvokedMethodResult invokedMethodResult = new InvokedMethodResult();
        if (pojo != null) {
            final Class<?> pojoClass = pojo.getClass();
            final List<Method> pojoMethods = getMethods(pojoClass);
            for (int i = 0; i < pojoMethods.size(); ++i) {
                final Method method = pojoMethods.get(i);
                // A null args array, which the proxy passes for calls without arguments, matches
                // only methods with no parameters; otherwise the counts must be equal.
                if ((method.getName().compareTo(name) == 0) && ((args == null) || (method.getParameterTypes().length == args.length))
                        && ((args != null) || (method.getParameterTypes().length <= 0))) {
                    final Parameters parameterAnnotation = method.getAnnotation(Parameters.class);
                    boolean found = false;
                    Object[] invocationArgs = args;

                    // @Parameters lists the argument types the method accepts on the proxy side.
                    // When they match, each argument is converted to the pojo parameter type
                    // declared at the same index.
                    if ((parameterAnnotation != null) && isTypeMatches(getClasses(args), parameterAnnotation.value())) {
                        invocationArgs = new Object[args.length];
                        final Class[] pojoParametersTypes = method.getParameterTypes();
                        for (int j = 0; j < args.length; ++j) {
                            invocationArgs[j] = PinManager.toPojo(pojoParametersTypes[j], args[j], context);
                        }
                        found = true;
                    }

                    // Without a @Parameters match, each argument must be assignable to the
                    // declared parameter type, as isTypeMatches decides.
                    if (!found && isTypeMatches(getClasses(args), method.getParameterTypes())) {
                        found = true;
                    }

                    if (found) {
                        // method.invoke dispatches virtually, so when a superclass method is found
                        // first, an override in the pojo's own class still runs.
                        invokedMethodResult.setResult(method.invoke(pojo, invocationArgs));
                        invokedMethodResult.setInvokedMethod(method);
                        return invokedMethodResult;
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A null array counts as empty. Otherwise both arrays must have equal length, and each typeB
     * entry must be assignable from the typeA entry at the same index; a primitive accepts its
     * wrapper, and a null typeA entry matches anything. For example, {Integer} matches {Number}
     * and {int}, but {Number} does not match {Integer}.
     */
    static boolean isTypeMatches(final Class<?>[] typeA, final Class<?>[] typeB) {
        if (typeA == null) {
            if ((typeB == null) || (typeB.length == 0)) {
                return true;
            }
            return false;
        } else if (typeB == null) {
            if ((typeA == null) || (typeA.length == 0)) {
                return true;
            }
            return false;
        }

        if (typeA.length != typeB.length) {
            return false;
        }
        for (int i = 0; i < typeB.length; ++i) {
            // MethodType.wrap maps a primitive parameter type to its wrapper, for example int to
            // Integer, while reference types stay as they are.
            if (typeA[i] != null && !MethodType.methodType(typeB[i]).wrap().returnType().isAssignableFrom(typeA[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the declared methods of the type and all its superclasses, superclass methods first.
     */
    private static List<Method> getMethods(final Class<?> type) {
        return _getMethods(new ArrayList<Method>(), type);
    }

    /**
     * Recurses up to the root class before adding the type's own declared methods, which is what
     * puts superclass methods first. Object's methods are therefore always at the front of the
     * list.
     */
    private static List<Method> _getMethods(final List<Method> methods, final Class<?> type) {
        if (type.getSuperclass() != null) {
            _getMethods(methods, type.getSuperclass());
        }
        for (final Method method : type.getDeclaredMethods()) {
            methods.add(method);
        }
        return methods;
    }
}
