/* Stand-in for Bukkit's EventHandler (not the real API): marks a listener's handler method. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
	/**
	 * Only priority here; Bukkit's EventHandler also has ignoreCancelled.
	 */
	EventPriority priority() default EventPriority.NORMAL;
}
