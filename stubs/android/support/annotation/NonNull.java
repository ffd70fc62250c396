// Stand-in for the support annotations' @NonNull (support-annotations is not served).
package android.support.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
