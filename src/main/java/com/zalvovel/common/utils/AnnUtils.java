package com.zalvovel.common.utils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

public class AnnUtils {

	/**
	 * all classes of a package and its subpackages on the classpath, in folders or in jars
	 * @param pack
	 * @return
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static final Set<Class<?>> getAllClasses(String pack) throws ClassNotFoundException, IOException {
		// a LinkedHashSet keeps the order the resources were found in and holds each class once
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		MetadataReaderFactory readerFactory = new SimpleMetadataReaderFactory();
		// classpath*: searches every classpath root, so a package spread over several folders or
		// jars is found in all of them
		Resource[] resources = new PathMatchingResourcePatternResolver().getResources(
				"classpath*:" + ClassUtils.convertClassNameToResourcePath(pack) + "/**/*.class");
		for (Resource resource : resources) {
			// the class name comes from the class file's metadata, without loading the class
			String className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
			classes.add(ClassUtils.forName(className, null));
		}
		return classes;
	}
}
