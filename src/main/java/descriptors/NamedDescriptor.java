/*
 * Joins Kotlin's declaration container and annotated element with a name accessor.
 */
package descriptors;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KDeclarationContainer;

public interface NamedDescriptor extends KDeclarationContainer, KAnnotatedElement {
    public String getName();
}
