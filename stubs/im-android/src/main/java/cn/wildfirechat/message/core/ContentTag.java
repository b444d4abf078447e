// Stand-in for the IM client SDK's ContentTag: the wire type and persist flag of a message content.
package cn.wildfirechat.message.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentTag {
    int type();

    PersistFlag flag();
}
