/*
 * A node whose element is a Favorites collection: it keeps the favorite counts from each element
 * event and runs its direct bin actions as a favorites transaction. Event handling passes the
 * event to the base class first and then reads the counts from the same element. executeAction
 * copies the given keys and optional metadata into lists, builds a FavoriteChildrenTransaction
 * from the root owner's Favorites and this node's Favorites, and activates it before returning it.
 * isReady always answers false.
 */
package app.item;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.KeyPair;
import app.entity.Element;
import app.entity2.FavoriteCounter;
import app.entity2.Favorites;
import app.node.ClientContext;
import app.queue.Transaction;
import app.transaction3.FavoriteChildrenTransaction;
import download.BinAction;
import java.util.ArrayList;

public class GroupItem extends ShareableNode
{
    /**
     * Last counts read from a non-null element event; stays null until the first one arrives.
     */
    private FavoriteCounter favoriteCounter;
    
    //==========================================================================
    public GroupItem( final ClientContext context, final KeyPair meta  )
    {
        super( context, meta );
    }
    
    
    //==========================================================================
    @Override
    public final boolean isReady()
    {
        return false;
    }

    
    //==========================================================================
    @Override
    public final ElementKey getDescriptor()
    {
        // Unlike the base class, which returns the owner key, the descriptor here is the node's
        // own element key, so lookups such as getOwnerNode resolve this node itself.
        return reference.getElement();
    }

    
    //==========================================================================
    @Override
    public final void onElementEvent( final Element element, final ElementEvent status, final Object exception )
    {
        // The cast runs before the base class sees the event, so a non-Favorites element throws
        // ClassCastException here; a null element passes the cast.
        Favorites favorites = (Favorites)element; 
        super.onElementEvent( favorites, status, exception );
        // Error events can carry a null element; in that case the previous counts are kept.
        if( favorites != null )
        {
            favoriteCounter = ((Favorites)element).getFavoriteCounts();
        }
        
    }
    

    @Override
    protected final Transaction executeAction( 
        final ElementKey[] items, final ElementMetadata[] metadata, final BinAction action, final long timeStamp ) throws app.error.FlaggedException
    {
        // Only DIRECT is handled; the assertion is checked only when assertions are enabled.
        assert action == BinAction.DIRECT;
        
        final ArrayList<ElementKey> as = new ArrayList<ElementKey>( items.length );
        for( final ElementKey p: items )
        {
            as.add( p );
        }
        // A null metadata array becomes an empty list with capacity 0, so the transaction always
        // receives non-null lists.
        final ArrayList<ElementMetadata> as2 = new ArrayList<ElementMetadata>( 
            metadata == null ? 0 : metadata.length );
        if( metadata != null )
        {
            for( final ElementMetadata m: metadata )
            {
                as2.add( m );
            }
        }
        
        // The first Favorites comes from the root's cached owner and the second from this node, so
        // both ends of the transaction are fixed by the context and not by the arguments.
        final FavoriteChildrenTransaction transaction = 
            FavoriteChildrenTransaction.create( 
                (Favorites)context.getRoot().getCachedOwner().getFileNode(), 
                (Favorites)super.getFileNode(), 
                as, as2 );
                
                
        // The transaction is activated here, so callers get it already activated and must not
        // activate it again.
        transaction.activate();
        return transaction;
    }

    
}
