/*
 * Copies data between annotated pojo classes and model objects by reflection, in both directions.
 * toPojo fills each @Transport field or set-method of the pojo from the same-named model field or
 * get-method. toModel does the reverse, or wraps the pojo in a proxy when the @Model type is an
 * interface. Both recurse into values whose type carries @Model and rebuild collections element by
 * element. An optional adapter class, built with the shared Context, may then replace the result.
 * The private helpers walk class hierarchies from the root down, and reflection failures surface
 * as PinException.
 */
package it.concept.pin;

import it.concept.pin.annotations.CollectionMap;
import it.concept.pin.annotations.Map;
import it.concept.pin.annotations.MapItem;
import it.concept.pin.annotations.Model;
import it.concept.pin.annotations.ToModelAdapter;
import it.concept.pin.annotations.ToPojoAdapter;
import it.concept.pin.annotations.Transport;
import it.concept.pin.exceptions.DataModelFieldDoesNotExist;
import it.concept.pin.exceptions.DataModelMethodDoesNotExist;
import it.concept.pin.exceptions.PinException;
import it.concept.pin.exceptions.SetterMethodIsNotVoid;
import it.concept.pin.exceptions.WrongNumberOfParametersInSetterMethod;
import it.concept.pin.proxy.ProxyWrapper;
import it.concept.pin.transport.ToModelTransportHandler;
import it.concept.pin.transport.ToPojoTransportHandler;

import java.lang.annotation.AnnotationFormatError;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members and two constants, so no state is shared between conversions and each
 * result depends on its arguments alone.
 */
public class PinManager {
	/**
	 * Together with the setter prefix, turns a setter name into its getter by replacing the first
	 * "set", so setName pairs with getName.
	 */
	private static final String GETTER_METHOD_PREFIX = "get";
	private static final String SETTER_METHOD_PREFIX = "set";

	/**
	 * Same as the three-argument form with a null Context, which any adapter then receives in its
	 * constructor.
	 */
	public static Object toPojo(Class<?> targetPojoClass, Object model) throws PinException {
		return PinManager.toPojo(targetPojoClass, model, null);
	}

	@SuppressWarnings("unchecked")
	public static Object toPojo(Class<?> targetPojoClass, Object model, Context context) throws PinException {
		// Stays null when model is null, which is how null values and null collection elements
		// pass through the recursive calls unchanged.
		Object instancedPojo = null;
		try {
			if (model != null) {
				Model pojoAnnotation = targetPojoClass.getAnnotation(Model.class);
				if (pojoAnnotation == null) {
					// AnnotationFormatError is an Error, not an Exception, so the catch below lets
					// it through without wrapping it in PinException.
					throw new AnnotationFormatError(new StringBuilder(targetPojoClass.getName()).append(" is not @Pojo annotated").toString());
				}
				// @Map picks a concrete pojo class by the model's runtime class name: an item with
				// model B and pojo PB yields a PB when a B arrives, and an unmatched model falls
				// back to targetPojoClass.
				Map mapAnnotation = targetPojoClass.getAnnotation(Map.class);
				if (mapAnnotation != null) {
					MapItem[] items = mapAnnotation.value();
					for (int i = 0; i < items.length; i++) {
						if (items[i].model().getName().compareTo(model.getClass().getName()) == 0) {
							Class<?> targetClassToInstance = items[i].pojo();
							instancedPojo = PinManager.newInstance(targetClassToInstance);
							break;
						}
					}
				}
				if (instancedPojo == null) {
					instancedPojo = PinManager.newInstance(targetPojoClass);
				}
				// Fields come superclass first, so inherited @Transport fields are written before
				// the subclass's own.
				List<Field> pojoFields = PinManager.getFields(instancedPojo.getClass());
				for (Field pojoField : pojoFields) {
					pojoField.setAccessible(true);
					Transport pojoFieldAnnotation = pojoField.getAnnotation(Transport.class);
					if (pojoFieldAnnotation != null) {
						// getField searches the model's class and then its superclasses, and
						// throws NoSuchFieldException when none declares the name, which the catch
						// wraps into PinException.
						Field modelField = PinManager.getField(pojoField.getName(), model.getClass());
						if (modelField != null) {
							modelField.setAccessible(true);
							Object valueToSet = modelField.get(model);
							// The new collection comes from the no-arg constructor of the
							// @CollectionMap pojo type if that type is a Collection, else from
							// newCollection for the source's runtime class. With @Transport
							// value Void.class, the source collection itself is assigned.
							if (valueToSet instanceof Collection) {
								Collection<Object> newCollection = null;
								CollectionMap cmAnnotation = pojoField.getAnnotation(CollectionMap.class);
								// An interface such as List passes this check but has no
								// constructor, so newInstance throws NoSuchMethodException and the
								// conversion fails instead of falling back as newCollection would.
								if (cmAnnotation != null && cmAnnotation.pojo() != null && Collection.class.isAssignableFrom(cmAnnotation.pojo())) {
									newCollection = (Collection<Object>) PinManager.newInstance(cmAnnotation.pojo());
								} else {
									newCollection = PinManager.newCollection(valueToSet.getClass());
								}
								if (!pojoFieldAnnotation.value().equals(Void.class)) {
									for (Object value : (Collection<Object>) valueToSet) {
										newCollection.add(PinManager.toPojo(pojoFieldAnnotation.value(), value, context));
									}
									valueToSet = newCollection;
								}
							} else {
								// Only the declared field type decides recursion: a field typed
								// Object that holds a @Model value is copied as it is.
								if (pojoField.getType().getAnnotation(Model.class) != null) {
									valueToSet = PinManager.toPojo(pojoField.getType(), valueToSet, context);
								}
							}
							pojoField.set(instancedPojo, valueToSet);
						} else {
							throw new DataModelFieldDoesNotExist(model.getClass().getName(), pojoField.getName());
						}
					}
				}
				// Only methods whose names start with "set" are returned; once one carries
				// @Transport it must be void with exactly one parameter, or a PinException
				// results.
				List<Method> pojoMethods = PinManager.getMethods(instancedPojo.getClass());
				String modelGetterMethodName = null;
				// Method annotations are not inherited, so an override without @Transport is
				// skipped, while the annotated superclass declaration is still invoked and
				// dispatches to the override.
				for (Method setterMethod : pojoMethods) {
					Transport pojoSetterMethodAnnotation = setterMethod.getAnnotation(Transport.class);
					if (pojoSetterMethodAnnotation != null) {
						if (setterMethod.getReturnType().equals(Void.TYPE)) {
							setterMethod.setAccessible(true);
							Class<?> setterParameter[] = setterMethod.getParameterTypes();
							if (setterParameter != null && setterParameter.length == 1) {
								modelGetterMethodName = setterMethod.getName().replaceFirst(SETTER_METHOD_PREFIX, GETTER_METHOD_PREFIX);
								// The getter is looked up on the model with no parameters;
								// getMethod throws NoSuchMethodException when no class up the
								// model's hierarchy has it.
								Method getterMethod = PinManager.getMethod(modelGetterMethodName, new Class<?>[0], model.getClass());
								if (getterMethod != null) {
									getterMethod.setAccessible(true);
									Object valueToSet = getterMethod.invoke(model);
									if (valueToSet instanceof Collection) {
										Collection<Object> newCollection = null;
										CollectionMap cmAnnotation = setterMethod.getAnnotation(CollectionMap.class);
										if (cmAnnotation != null && cmAnnotation.pojo() != null && Collection.class.isAssignableFrom(cmAnnotation.pojo())) {
											newCollection = (Collection<Object>) PinManager.newInstance(cmAnnotation.pojo());
										} else {
											newCollection = PinManager.newCollection(valueToSet.getClass());
										}
										// With @Transport value Void.class, the model's collection
										// object itself is handed to the setter.
										if (!pojoSetterMethodAnnotation.value().equals(Void.class)) {
											for (Object value : (Collection<Object>) valueToSet) {
												newCollection.add(PinManager.toPojo(pojoSetterMethodAnnotation.value(), value, context));
											}
											valueToSet = newCollection;
										}
									} else {
										// Recursion depends on the setter's declared parameter
										// type, as it does on the field type above.
										if (setterParameter[0].getAnnotation(Model.class) != null) {
											valueToSet = PinManager.toPojo(setterParameter[0], valueToSet, context);
										}
									}
									setterMethod.invoke(instancedPojo, new Object[] { valueToSet });
								} else {
									throw new DataModelMethodDoesNotExist(model.getClass().getName(), modelGetterMethodName);
								}
							} else {
								throw new WrongNumberOfParametersInSetterMethod(setterMethod.getName());
							}
						} else {
							throw new SetterMethodIsNotVoid(setterMethod.getName());
						}
					}
				}
				// The adapter class needs a public constructor taking Context. Its toPojo receives
				// the filled pojo and the source model, and its return value becomes the result,
				// so it may substitute another object.
				ToPojoAdapter transportAnnotation = instancedPojo.getClass().getAnnotation(ToPojoAdapter.class);
				if (transportAnnotation != null) {
					Constructor<?> constructor = transportAnnotation.value().getConstructor(Context.class);
					ToPojoTransportHandler<Object, Object> adapter = (ToPojoTransportHandler<Object, Object>) constructor.newInstance(context);
					instancedPojo = adapter.toPojo(instancedPojo, model);
				}
			}
		} catch (Exception e) {
			// Exceptions raised during the copy are rethrown wrapped in PinException; Errors are
			// not caught.
			throw new PinException(e);
		}
		return instancedPojo;
	}

	/**
	 * Null-Context form of the method below.
	 */
	public static Object toModel(Object pojo) throws PinException {
		return PinManager.toModel(pojo, null);
	}

	public static Object toModel(Object pojo, Context context) throws PinException {
		Object modelObject = null;
		if (pojo != null) {
			Class<?> pojoClass = pojo.getClass();
			Model pojoAnnotation = pojoClass.getAnnotation(Model.class);
			if (pojoAnnotation == null) {
				throw new AnnotationFormatError(new StringBuilder(pojoClass.getName()).append(" is not @Pojo annotated").toString());
			} else {
				Class<?> dataModelType = pojoAnnotation.value();
				// An interface model has no class to instantiate, so it is served by a proxy over
				// the pojo; any other type gets a new instance filled by copying.
				if (dataModelType.isInterface()) {
					modelObject = PinManager.toInterface(pojo, context);
				} else {
					modelObject = PinManager.toImplementation(pojo, context);
				}
			}
		}

		return modelObject;
	}

	@SuppressWarnings("unchecked")
	private static Object toImplementation(Object pojo, Context context) throws PinException {
		Object modelObject = null;
		Class<?> pojoClass = pojo.getClass();
		try {
			// Here @Map compares each item's pojo class with the pojo's exact class, the reverse
			// of toPojo's name match on the model; with no match, the @Model value is
			// instantiated.
			Map mapAnnotation = pojoClass.getAnnotation(Map.class);
			if (mapAnnotation != null) {
				MapItem items[] = mapAnnotation.value();
				for (int i = 0; i < items.length; i++) {
					if (items[i].pojo().equals(pojo.getClass())) {
						Class<?> targetClassToInstance = items[i].model();
						modelObject = PinManager.newInstance(targetClassToInstance);
						break;
					}
				}
			}
			if (modelObject == null) {
				modelObject = PinManager.newInstance(pojoClass.getAnnotation(Model.class).value());
			}
			Class<?> modelObjectClass = modelObject.getClass();
			// Fields and set-methods are read from the pojo's class and written to the model's, so
			// the model needs fields and setters with matching names.
			List<Field> pojoFields = PinManager.getFields(pojoClass);
			for (Field pojoField : pojoFields) {
				pojoField.setAccessible(true);
				Transport pojoFieldAnnotation = pojoField.getAnnotation(Transport.class);
				if (pojoFieldAnnotation != null) {
					Field modelField = PinManager.getField(pojoField.getName(), modelObjectClass);
					if (modelField != null) {
						modelField.setAccessible(true);
						Object valueToSet = pojoField.get(pojo);
						if (valueToSet instanceof Collection) {
							Collection<Object> newCollection = null;
							CollectionMap cmAnnotation = pojoField.getAnnotation(CollectionMap.class);
							// The collection type here comes from @CollectionMap's model side,
							// while toPojo uses its pojo side.
							if (cmAnnotation != null && cmAnnotation.model() != null && Collection.class.isAssignableFrom(cmAnnotation.model())) {
								newCollection = (Collection<Object>) PinManager.newInstance(cmAnnotation.model());
							} else {
								newCollection = PinManager.newCollection(valueToSet.getClass());
							}
							// Each element is checked by its own runtime class, so mixed
							// collections keep non-@Model elements, and nulls, as they are.
							for (Object value : (Collection<Object>) valueToSet) {
								/*
								 * The Transport specifies only the pojo. The model object will be instantiated using the "Map"
								 * annotated class map. With reflection, we can't explore Generic types.
								 */
								if (value != null && value.getClass().getAnnotation(Model.class) != null) {
									newCollection.add(PinManager.toModel(value, context));
								} else {
									newCollection.add(value);
								}
							}
							valueToSet = newCollection;
						} else {
							// Non-collection values recurse only when the pojo field's declared
							// type carries @Model.
							if (pojoField.getType().getAnnotation(Model.class) != null) {
								valueToSet = PinManager.toModel(valueToSet, context);
							}
						}
						modelField.set(modelObject, valueToSet);
					} else {
						throw new DataModelFieldDoesNotExist(modelObjectClass.getClass().getName(), pojoField.getName());
					}
				}
			}
			List<Method> pojoMethods = PinManager.getMethods(pojoClass);
			for (Method pojoSetterMethod : pojoMethods) {
				Transport pojoMethodAnnotation = pojoSetterMethod.getAnnotation(Transport.class);
				if (pojoMethodAnnotation != null) {
					if (pojoSetterMethod.getReturnType().equals(Void.TYPE)) {
						pojoSetterMethod.setAccessible(true);
						Class<?>[] setterParameter = pojoSetterMethod.getParameterTypes();
						if (setterParameter.length == 1) {
							// The getter is taken from the pojo itself here, while the setter of
							// the same name is looked up on the model below.
							String pojoGetterMethodName = pojoSetterMethod.getName().replaceFirst(SETTER_METHOD_PREFIX, GETTER_METHOD_PREFIX);
							Method pojoGetterMethod = PinManager.getMethod(pojoGetterMethodName, new Class<?>[0], pojoClass);
							if (pojoGetterMethod != null) {
								pojoGetterMethod.setAccessible(true);
								Object valueToSet = pojoGetterMethod.invoke(pojo);
								if (valueToSet instanceof Collection) {
									Collection<Object> newCollection = null;
									CollectionMap cmAnnotation = pojoSetterMethod.getAnnotation(CollectionMap.class);
									if (cmAnnotation != null && cmAnnotation.model() != null && Collection.class.isAssignableFrom(cmAnnotation.model())) {
										newCollection = (Collection<Object>) PinManager.newInstance(cmAnnotation.model());
									} else {
										newCollection = PinManager.newCollection(valueToSet.getClass());
									}

									for (Object value : (Collection<Object>) valueToSet) {
										/*
										 * The Transport specifies only the pojo. The model object will be instantiated
										 * using the "Map" annotated class map. With reflection, we can't explore Generic
										 * types.
										 */
										if (value != null && value.getClass().getAnnotation(Model.class) != null) {
											newCollection.add(PinManager.toModel(value, context));
										} else {
											newCollection.add(value);
										}
									}
									valueToSet = newCollection;
								} else {
									if (setterParameter[0].getAnnotation(Model.class) != null) {
										valueToSet = PinManager.toModel(valueToSet, context);
									}
								}
								// The model setter is looked up by the runtime type of the converted value
								Method setterMethod = PinManager.getMethod(pojoSetterMethod.getName(), new Class<?>[] { valueToSet != null ? valueToSet.getClass() : null },
										modelObjectClass);
								// A value of 5 has runtime class Integer and so matches
								// setAge(int) or setAge(Number); a null value matches the first
								// one-parameter setAge that getMethod meets.
								setterMethod.setAccessible(true);
								setterMethod.invoke(modelObject, new Object[] { valueToSet });
							} else {
								throw new DataModelMethodDoesNotExist(modelObject.getClass().getName(), pojoGetterMethodName);
							}
						} else {
							throw new WrongNumberOfParametersInSetterMethod(pojoSetterMethod.getName());
						}
					} else {
						throw new SetterMethodIsNotVoid(pojoSetterMethod.getName());
					}
				}
			}
			// The adapter gets the pojo and the filled model, and its return value replaces the
			// model.
			ToModelAdapter transportAnnotation = pojo.getClass().getAnnotation(ToModelAdapter.class);
			if (transportAnnotation != null) {
				Constructor<?> constructor = transportAnnotation.value().getConstructor(Context.class);
				ToModelTransportHandler<Object, Object> adapter = (ToModelTransportHandler<Object, Object>) constructor.newInstance(context);
				modelObject = adapter.toModel(pojo, modelObject);
			}
		} catch (Exception e) {
			// The stack trace goes to standard error before wrapping, so failures here are printed
			// as well as thrown.
			e.printStackTrace();
			throw new PinException(e);
		}
		return modelObject;
	}

	private static Object toInterface(Object pojo, Context context) throws PinException {
		try {
			// The proxy is built for the @Model interface over the pojo itself, with the Context
			// passed along; no values are copied in this method.
			return ProxyWrapper.createProxy(pojo.getClass().getAnnotation(Model.class).value(), pojo, context);
		} catch (Exception e) {
			throw new PinException(e);
		}
	}

	private static List<Field> getFields(final Class<?> clazz) {
		// Collects every declared field of the class and its superclasses, at any access level and
		// including static ones.
		return _getFields(new ArrayList<Field>(), clazz);
	}

	private static List<Field> _getFields(List<Field> fields, Class<?> clazz) {
		// Recursing before the loop puts superclass fields first; a field hidden by a subclass
		// appears twice, once for each declaring class.
		if (clazz.getSuperclass() != null) {
			_getFields(fields, clazz.getSuperclass());
		}
		for (Field field : clazz.getDeclaredFields()) {
			fields.add(field);
		}
		return fields;
	}

	/**
	 * The nearest declaration wins: the class's own field is tried first, then each superclass in
	 * turn, and after the root the last NoSuchFieldException is rethrown.
	 */
	private static Field getField(final String name, final Class<?> clazz) throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass != null) {
				return getField(name, superClass);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns declared methods of any access level whose names start with "set", superclass
	 * methods first.
	 */
	private static List<Method> getMethods(final Class<?> clazz) {
		return _getMethods(new ArrayList<Method>(), clazz);
	}

	private static List<Method> _getMethods(List<Method> methods, Class<?> clazz) {
		if (clazz.getSuperclass() != null) {
			_getMethods(methods, clazz.getSuperclass());
		}
		// An overriding method appears twice, once from the superclass and once from the subclass
		// declaration, and each is judged by its own annotations.
		for (Method method : clazz.getDeclaredMethods()) {
			String methodName = method.getName();
			// The test is on text only, so names like settle also pass; they are then treated as
			// setters if they carry @Transport.
			if (methodName.startsWith(SETTER_METHOD_PREFIX)) {
				methods.add(method);
			}
		}
		return methods;
	}

	/**
	 * Finds a method by name whose parameters accept the given argument types (wrapper types match their
	 * primitives, null matches anything), searching up the class hierarchy.
	 */
	private static Method getMethod(final String methodName, final Class<?> args[], final Class<?> clazz) throws Exception {
		// getDeclaredMethods returns no set order, so among overloads that all accept the
		// arguments, which one is returned is not fixed.
		Method[] allMethods = clazz.getDeclaredMethods();
		for (int i = 0; i < allMethods.length; i++) {
			Method method = allMethods[i];
			if (method.getName().compareTo(methodName) == 0) {
				Class<?> parameterTypes[] = method.getParameterTypes();
				// An empty args array, as used for getters, matches only parameterless methods.
				if (parameterTypes.length == args.length) {
					boolean compatibleFlag = true;
					for (int j = 0; j < parameterTypes.length; j++) {
						Class<?> parameterType = parameterTypes[j];
						// For a primitive parameter, args[j] must be its wrapper (Integer for int).
						if (args[j] != null && !(parameterType.isPrimitive() && MethodType.methodType(parameterType).wrap().returnType().equals(args[j])) && !parameterType.isAssignableFrom(args[j])) {
							// A null entry in args skips this test and so accepts any parameter
							// type, primitives included.
							compatibleFlag = false;
							break;
						}
					}
					if (compatibleFlag) {
						return method;
					}
				}
			}
		}
		// On a miss the search moves up the hierarchy, and the exception names the topmost class
		// reached, for example "getName in type java.lang.Object".
		Class<?> superClass = clazz.getSuperclass();
		if (superClass != null) {
			return getMethod(methodName, args, superClass);
		} else {
			throw new NoSuchMethodException(methodName + " in type " + clazz.getName());
		}
	}

	/**
	 * Uses the declared no-arg constructor made accessible, so private constructors work. A null
	 * class gives null, and a class without such a constructor throws NoSuchMethodException.
	 */
	public static <T> T newInstance(Class<T> clazz) throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
		T object = null;
		if (clazz != null) {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			object = constructor.newInstance();
		}
		return object;
	}

	/**
	 * A new empty collection of the given class, through its no-arg constructor. Fixed-size and
	 * unmodifiable collections have no usable one, so a LinkedHashSet stands in for a Set and an
	 * ArrayList for any other.
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Object> newCollection(Class<?> collectionClass) throws ReflectiveOperationException {
		try {
			return (Collection<Object>) PinManager.newInstance(collectionClass);
		} catch (NoSuchMethodException | RuntimeException e) {
			// The list from Arrays.asList, for instance, has no no-arg constructor and becomes an
			// ArrayList. InstantiationException and other reflective failures are not caught here
			// and reach the caller.
			return Set.class.isAssignableFrom(collectionClass) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
		}
	}
}
