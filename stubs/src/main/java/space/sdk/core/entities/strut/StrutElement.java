// Stand-in for the SpaceSDK host, which is not available: a field of a Strut's layout; size is the length of a byte array.
package space.sdk.core.entities.strut;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StrutElement {
    int size() default 0;
}
