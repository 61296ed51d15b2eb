/*
 * Checks that the R class compiled into the app holds, for every type and field, the same ids as
 * the R.java that aapt writes to target/aapt-r. Both sides go into sorted maps keyed "type.field",
 * so a failure lists the entries in order.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The kept R.java must hold the ids that aapt gives the resources, or every lookup goes astray. */
public class ResourcesTest {

	@Test
	public void theKeptRHasAaptsIds() throws Exception {
		String aapt = new String(Files.readAllBytes(Paths.get("target/aapt-r/R.java")), "UTF-8");
		Map<String, Integer> generated = new TreeMap<>();
		// Captures each nested class name and its body up to the first closing brace.
		Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(aapt);
		while (type.find()) {
			Matcher field = Pattern.compile("int (\\w+)=0x(\\w+);").matcher(type.group(2));
			while (field.find()) {
				// The id text after 0x is parsed as base 16.
				generated.put(type.group(1) + "." + field.group(1), Integer.parseInt(field.group(2), 16));
			}
		}
		Map<String, Integer> kept = new TreeMap<>();
		for (Class<?> rType : R.class.getDeclaredClasses()) {
			for (Field field : rType.getDeclaredFields()) {
				// Static fields are read with a null target.
				kept.put(rType.getSimpleName() + "." + field.getName(), field.getInt(null));
			}
		}
		assertEquals(generated, kept);
	}
}
