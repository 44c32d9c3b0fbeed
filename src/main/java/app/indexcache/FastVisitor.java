package app.indexcache;

import maps.OffsetMap;
import maps.OffsetTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.record.DataRecord;
import app.record.Record;
import java.util.LinkedList;

/**
 * Caches DataRecords by offset and links offsets along previous chains, so records seen earlier can be
 * handed out without seeking back.
 */
public class FastVisitor{
	static final Logger LOG = LoggerFactory.getLogger(FastVisitor.class);
	private int maxItems = 0;
	private int avoidedSeeks = 0;
	private OffsetTree offsetIndex = new OffsetTree();
	LinkedList<DataRecord> unvisited = new LinkedList<DataRecord>();
	private OffsetMap<DataRecord> cache = new OffsetMap<DataRecord>();
	
	public final boolean hasUnvisited(){
		return unvisited.size() > 0;
	}
	
	public final DataRecord nextUnvisited(){
		// Throws NoSuchElementException when empty; check hasUnvisited first.
		return unvisited.removeFirst();
	}
	
	public final void visit(Record r, long start, long end){
		//walk the chain of older offsets and drop cached entries matching this record's data
		long drop = r.prevOffset;
		DataRecord copy;
		long old = -1;
		// Walks older offsets via previous. A cached record with matching data is dropped and its
		// offset linked past it. The walk ends at an offset that is neither cached nor indexed.
		while(drop >= 0){
			if((copy = cache.get(drop)) != null){
				old = copy.prevOffset;
				if(r instanceof DataRecord && copy.matches(((DataRecord) r).data)){
					avoidedSeeks++;
					linkOffset(drop, old);
					cache.remove(drop);
				}
				drop = old;
			}else{
				if(offsetIndex.contains(drop)){
					old = offsetIndex.previous(drop);
					drop = old;
				}else{
					drop = -1;
				}
			}
		}
		// When start equals end, cached records along the chain move to the unvisited list.
		if(start == end){
			drop = r.prevOffset;
			while(drop >= 0){
				if((copy = cache.remove(drop)) != null){
					avoidedSeeks++;
					unvisited.add(copy);
					drop = copy.prevOffset;
				}else{
					if(offsetIndex.contains(drop)){
						drop = offsetIndex.previous(drop);
					}else{
						drop = -1;
					}
				}
			}
		}else{
			if(r instanceof DataRecord){
				cache.put(start, (DataRecord) r);
				maxItems = Math.max(maxItems, cache.size());
			}else{
				if(r.prevOffset >= 0){
					linkOffset(start, r.prevOffset);
				}
			}
		}
	}

	private void linkOffset(long in, long out) {
		// Links only to an offset that is already indexed or cached.
		if(offsetIndex.contains(out) || cache.contains(out)){
			offsetIndex.link(in, out);
		}
	}
	
	public final void finish(){
		LOG.info("Finished fast visit. Max items in cache: " + maxItems + ", rough guess about avoided seeks: " + avoidedSeeks);
		// Anything still cached becomes unvisited; call after the last visit.
		cache.forEach(new UnvisitedCollector(this));
	}
}
