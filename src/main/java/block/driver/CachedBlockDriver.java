/*
 * Spreads block traffic across a lazily built pool of senders for each data center. Both send
 * methods look up the ShardId's DataCenter. On first use, getDriver creates three senders through
 * the subclass's createDriver, all sharing one MultiClientDriver that is itself created on the
 * first call. Later calls reuse the cached array and pick one member at random.
 */
package block.driver;

import app.block.Block;
import app.block.Digest;
import app.block.ShardId;
import app.piece.PieceDownloadPermission;
import app.piece.UploadPermission;
import io.selector.Driver;
import io.selector.MultiClientDriver;
import net.jalriro.address.DataCenter;

import java.util.EnumMap;
import java.util.Random;

public abstract class CachedBlockDriver implements BlockSender {
    /**
     * The fixed seed 13 makes the sequence of picks repeat across runs, and one instance is shared
     * by every CachedBlockDriver.
     */
    private static final Random random = new Random(13);
    
    private final EnumMap<DataCenter, BlockSender[]> dataCenterToDrivers;
    private MultiClientDriver executor;
    
    public CachedBlockDriver() {
        this.dataCenterToDrivers = new EnumMap<DataCenter, BlockSender[]>(DataCenter.class);
    }
    
    protected abstract BlockSender createDriver(DataCenter origin, Driver executor);
    
    /**
     * Synchronized so that two threads asking for the same new data center do not both build and
     * cache a pool, or create a second executor.
     */
    private synchronized BlockSender getDriver(DataCenter bucketId) {
        BlockSender[] drivers = this.dataCenterToDrivers.get(bucketId);
        
        if (drivers == null) {
            // luodaan client-objectit
            drivers = new BlockSender[3];
            
            if (this.executor == null) {
                this.executor = new MultiClientDriver("Block driver");
            }
            
            for (int i=0; i < drivers.length; i++) {
                final BlockSender driver = this.createDriver(bucketId, this.executor);
                drivers[i] = driver;
            }

            // -> cache
            this.dataCenterToDrivers.put(bucketId, drivers);
        }
        
        // pseudorandom load balancing
        return drivers[random.nextInt(drivers.length)];
    }
    
    @Override
    public final void sendPieceRequest(Block0Handler handler, ShardId permissionId, short roundNum, Digest bucketBlock, PieceDownloadPermission permission) {
        this.getDriver(permissionId.getDataCenter()).sendPieceRequest(handler, permissionId, roundNum, bucketBlock, permission);
    }
    
    @Override
    public final void sendPieceUpload(BlockConfirmationHandler handler, ShardId permissionId, byte piece, Block block, UploadPermission permission) {
        this.getDriver(permissionId.getDataCenter()).sendPieceUpload(handler, permissionId, piece, block, permission);
    }
    
}
