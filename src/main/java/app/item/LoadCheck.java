/*
 * A wait condition for LazyItem.loadChild, met as soon as the owner no longer needs loading under
 * the chosen refresh mode.
 */
package app.item;

import sys.Condition2;

final class LoadCheck implements Condition2
{
    final LazyItem owner;
    private final boolean refresh;

    LoadCheck( final LazyItem owner, final boolean refresh )
    {
        this.owner = owner;
        this.refresh = refresh;
    }

    @Override
    public final boolean test()
    {
        return ! owner.needsLoad( refresh );
    }
}
