// Stand-in for the host server (not the real framework): suppresses static analysis warnings.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Suppresses the named static analysis warnings on the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings
{
    /**
     * The names of the suppressed warnings.
     *
     * @return the warning names
     */
    String[] value() default {};

    /**
     * Why the warnings do not apply.
     *
     * @return the reason
     */
    String justification() default "";
}
