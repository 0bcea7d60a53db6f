/* Stand-in for androidx.annotation's OptIn (annotation-experimental, not in the annotation jar). */
package androidx.annotation

import kotlin.reflect.KClass

@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.FILE,
)
annotation class OptIn(vararg val markerClass: KClass<out Annotation>)
