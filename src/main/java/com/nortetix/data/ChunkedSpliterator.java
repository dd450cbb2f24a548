package com.nortetix.data;

import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Spliterator over results fetched chunk by chunk. Allows parallelism only if the fetchFunction
 * can do parallelism.
 */
public final class ChunkedSpliterator<T> implements Spliterator<T> {

	private final Function<Object, Chunk<T>> fetchFunction;
	private Iterator<T> nextItem;
	private int size;

	/**
	 * The fetch function must receive the next-object and return another chunk
         * of scrolled results.
         * <p>
	 * > chunkedSpliterator = new ChunkedSpliterator<>(t -> fetchSize(t, FETCH_SIZE, tempDir)); <br>
	 * > stream = StreamSupport.stream(chunkedSpliterator, true);
	 */
	public ChunkedSpliterator(Function<Object, Chunk<T>> fetchFunction) {
		this(fetchFunction, null);
	}

	private ChunkedSpliterator(Function<Object, Chunk<T>> fetchFunction, Object startToken) {
		this.fetchFunction = fetchFunction;
		// The first chunk is fetched eagerly with a null token.
		readChunk(startToken);
	}

	private Object nextToken;

	private void readChunk(Object token) {
		Chunk<T> chunk = fetchFunction.apply(token);
		nextToken = chunk.nextToken;
		nextItem = chunk.items.iterator();
		size = chunk.items.size();
	}

	@Override
	public int characteristics() {
		int result = Spliterator.NONNULL | Spliterator.ORDERED;
		// SIZED only once the last chunk is loaded; before that the total is unknown.
		if(nextToken == null) {
			result |=  Spliterator.SIZED;
		}
		return result;
	}

	@Override
	public boolean tryAdvance(Consumer<? super T> action) {
		if (nextItem.hasNext()) {
			action.accept(nextItem.next());
			return true;
		} else if (nextToken == null) {
			return false;
		} else {
			readChunk(nextToken);
			// Recursion skips empty chunks, fetching one chunk per call.
			return tryAdvance(action);
		}
	}

	@Override
	public Spliterator<T> trySplit() {
		if(nextToken ==  null) {
			return null;
		} else {
			// The split takes the rest of the current chunk, and this spliterator moves on to the
			// next chunk, so each item goes to exactly one side. Fetching happens on the thread
			// calling trySplit.
			Spliterator<T> result = Spliterators.spliteratorUnknownSize(nextItem, Spliterator.NONNULL | Spliterator.ORDERED);
			readChunk(nextToken);
			return result;
		}
	}

	@Override
	public long estimateSize() {
		// Long.MAX_VALUE means an unknown size. Otherwise this is the item count of the last chunk
		// loaded.
		return nextToken == null ? size : Long.MAX_VALUE;
	}

	public static class Chunk<T> {
		List<T> items;
		Object nextToken;

		/**
		 * @param items     items to scroll
		 * @param nextToken next token; null means no remaining next token.
		 */
		public Chunk(List<T> items, Object nextToken) {
			this.items = items;
			this.nextToken = nextToken;
		}
	}
}
