// Stand-in for the SpaceSDK host, which is not available: marks a class whose @StrutElement fields make a byte layout.
package space.sdk.core.entities.strut;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Strut {
    ByteOrder byteOrder() default ByteOrder.BIG;
}
