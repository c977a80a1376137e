/*
 * Declares two methods that each return an l_2, one taking a boolean ban.
 */
package app.model;

import x7.l_2;

public interface Resolvable {

    l_2 select(boolean ban);

    l_2 getId();

}
