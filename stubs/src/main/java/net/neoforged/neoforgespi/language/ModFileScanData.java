// Stand-in for NeoForge's ModFileScanData: the classes found in a mod file, each with the annotations it carries.
package net.neoforged.neoforgespi.language;

import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.Type;

public class ModFileScanData {
    private final Set<ClassData> classes = new LinkedHashSet<>();
    private final Set<AnnotationData> annotations = new LinkedHashSet<>();

    public Set<ClassData> getClasses() {
        return classes;
    }

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    public record ClassData(Type clazz) {
    }

    public record AnnotationData(Type annotationType, Type clazz, String value) {
    }
}
