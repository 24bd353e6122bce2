package com.lorvalor.rainbow.util.gson;

import com.lorvalor.rainbow.model.nativecontent.Item;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.UnknownItem;
import com.lorvalor.rainbow.model.nativecontent.UnsupportedNativeContent;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This classe is used to validate object after Gson
 * deserialization and alter @link{NativeContent} or @link{Item}
 * if contained object does not comply to constraints
 */
public final class GsonValidator {

	/**
	 * Visit an objects properties and check if the marked annotations are satisfied (Required & NonNullArray).
	 * @param deserializedObject object to validate
	 * @return the validated object, a replacement object, or null
	 */
	@SuppressWarnings("unchecked")
	public static Object validateAndTransform(Object deserializedObject) {
		if(deserializedObject == null){
			return null;
		}

		// Flag indicating if object marked required is fulfilled or not
		boolean markRequired = false;

		// Any reflection error ends the walk and returns the object as it stands; fields already
		// replaced stay replaced.
		try {
			// Get all declared fields, including inherited fields
			Class<?> objectClass = deserializedObject.getClass();
			List<Field> objectFields = new ArrayList<Field>();
			objectFields.addAll(Arrays.asList(objectClass.getDeclaredFields()));
			// Walks up to Object so annotated fields inherited from superclasses are checked as
			// well.
			while(objectClass.getSuperclass() != null){
				objectFields.addAll(Arrays.asList(objectClass.getSuperclass().getDeclaredFields()));
				objectClass = objectClass.getSuperclass();
			}
			Field[] fields = objectFields.toArray(new Field[objectFields.size()]);

			// Loop through all field and check if they are required or container of nonNUll array
			for(Field field: fields){
				Required requiredAnnotation = field.getAnnotation(Required.class);
				NonNullArray nonNullArray = field.getAnnotation(NonNullArray.class);

				// Check if field is annoted as Required
				if(requiredAnnotation != null){
					field.setAccessible(true);
					Object value = field.get(deserializedObject);
					Class<?> type = field.getType();
					if(!type.isPrimitive()){
						// A null nested value comes back null and fails the check, while a nested
						// object swapped for a placeholder counts as present.
						if(type.isArray() == false && type.getName() != null && type.getName().contains("com.lorvalor")){
							Object innerValue = validateAndTransform(value);
							if(innerValue != null){
								field.set(deserializedObject, innerValue);
							}else{
								markRequired = true;
							}
						}else{
							// Required arrays are accepted even when null; any other non-primitive
							// value fails only when null.
							if(type.isArray() || value != null){
							}else{
								markRequired = true;
							}
						}
					}

				// Check if field is a Collection or Array annotated with @link{NonNullArray}
				}else if(nonNullArray != null){
					field.setAccessible(true);
					Object value = field.get(deserializedObject);
					Class<?> type = field.getType();
					if(!type.isPrimitive()){
						// Is Array
						if(type.isArray()){
							// Array type names take the form "[Lcom.lorvalor...;", so this
							// matches arrays of app model classes.
							if(type.getName() != null && type.getName().contains("com.lorvalor")){
								Object[] inflationList = (Object[]) value;
								if(inflationList != null){
									List<Object> temporaryArrayObjects = new ArrayList<Object>();

									// Validate each object in array
									for(Object inflationObject: inflationList){
										Object je = validateAndTransform(inflationObject);
										if(je != null){
											temporaryArrayObjects.add(je);
										}
									}

									// Move value in temporary collection to original array
									Object[] objectArray = (Object[]) Array.newInstance(type.getComponentType(), temporaryArrayObjects.size());
									int index = 0;
									for(Object obj: temporaryArrayObjects){
										objectArray[index] = obj;
										index = index + 1;
									}
									field.set(deserializedObject, objectArray);
								}
							}
						// Is Collection
						}else if(Collection.class.isAssignableFrom(type)){
							List<Object> inflationList = (List<Object>) value;
							List<Object> cleanedList = new ArrayList<Object>();
							if(inflationList != null){
								// Validate each object in collection
								for(Object o: inflationList){
									Object je = validateAndTransform(o);
									if(je != null){
										cleanedList.add(je);
									}
								}
								// Refilled in place, so any other reference to this list sees the
								// filtered contents.
								inflationList.clear();
								inflationList.addAll(cleanedList);
								field.set(deserializedObject, inflationList);
							}
						}
					}
				}
			}

			// An Item becomes UnknownItem and NativeContent becomes UnsupportedNativeContent;
			// anything else returns null, which the array and collection passes above drop.
			if(markRequired){
				if(deserializedObject instanceof Item){
					return new UnknownItem();
				}else if (deserializedObject instanceof NativeContent){
					return new UnsupportedNativeContent();
				}
				return null;
			}
		} catch (Exception e) {
		}
		return deserializedObject;
	}
}
