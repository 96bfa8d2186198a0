/*
 * A thread pool that tracks pending tile work by tile id, keeps finished tiles in an optional
 * in-memory layer cache, and reports changes through a callback handler. Subclasses queue work
 * with putTaskIfNotInQueue and drop it with removeTask; the first id added sends NEW_TASK_ADDED
 * and removing the last one sends LAST_TASK_REMOVED. requestMissingTiles runs a MissingTilesTask
 * on a separate single-thread executor. That task fills the layer cache from getTilesFromDbCache
 * and sends a refresh callback for each tile it can show. It passes the remaining urls to
 * addWorkerTask. Worker threads wait in beforeExecute while the pool is paused. recycle tears
 * everything down once.
 */
package pl.com.norveno.android.tileproviders;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler.What;

public abstract class BaseTileProvider extends ThreadPoolExecutor implements Recyclable{

	static final boolean DEBUG = false;
	protected static final String tag = BaseTileProvider.class.getSimpleName();
	
	protected static final byte[] EMPTY_TILE_DATA = new byte[]{0};

	private boolean recycled = false;
	/**
	 * Lock guarding the current set of tile urls to be loaded/generated.
	 */
	protected final Object taskUrlsLock = new Object();

	protected final Context appContext;
	private TileProviderCallbackHandler callbackHandler;
	private BlockingQueue<Runnable> workQueue;
	protected final MapViewSettings mapViewSettings;
	/**
	 * Only the most recently submitted missing-tiles Future is kept, and recycleProvider cancels
	 * only that one.
	 */
	private Future<?> missingTilesTask;
	private final Object missingTilesTaskLock = new Object();
	private final ExecutorService missingTaskExecutorService;
	
	/**
	 * Stays null when the constructor gets a layerCacheSize of 0; every cache accessor below then
	 * returns false, null or -1 instead of failing.
	 */
	private LayerCache layerCache;
	
	protected final int tileSize;
	
	/**
	 * Counts tries only while offline mode is on, and is reset whenever the mode changes.
	 */
	private int offlineConnectionTriesCounter;
	
	private boolean offlineModeFlag;

	/**
	 * Holds tile ids from TileUrl.getTileId, not TileUrl objects, so two urls with the same id
	 * count as one task. It is guarded by taskUrlsLock.
	 */
	private Set<Long> taskUrls;
	
	/**
	 * Guarded by pauseLock; worker threads wait on unpaused while this is true.
	 */
	private boolean pausedFlag;
	
	private ReentrantLock pauseLock;
	
	private Condition unpaused;

	protected BaseTileProvider(Context appContext, int corePoolSize,
			int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler,
			MapViewSettings mapViewSettings,
			TileProviderCallbackHandler callbackHandler, int layerCacheSize) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				handler);
		this.appContext = appContext;
		this.callbackHandler = callbackHandler;
		this.workQueue = workQueue;
		this.mapViewSettings = mapViewSettings;
		this.tileSize = mapViewSettings.tileSize;
		// A single thread means missing-tile batches run one after another, outside the tile
		// worker pool.
		this.missingTaskExecutorService = Executors.newSingleThreadExecutor();
		if(layerCacheSize != 0){
			this.layerCache = new LayerCache(layerCacheSize, mapViewSettings.tileSize);
		}
		this.offlineModeFlag = false;
		this.pauseLock = new ReentrantLock();
		this.unpaused = pauseLock.newCondition();
		this.pausedFlag = false;
		
		this.taskUrls = new HashSet<Long>();
	}

	public void clearTasks() {
		boolean wasAnyTaskRemoved = false;
		synchronized(taskUrlsLock) {
			// LAST_TASK_REMOVED is sent only if the set held ids before clearing.
			if(!taskUrls.isEmpty()) {
				taskUrls.clear();
				wasAnyTaskRemoved = taskUrls.isEmpty();
			}
		}
		if(wasAnyTaskRemoved) {
			sendCallbackEmptyMessage(What.LAST_TASK_REMOVED);
		}
	}

	/**
	 * Drops queued runnables but leaves their ids in taskUrls, so isTaskInQueue can still report
	 * them.
	 */
	public void clearWorkQueue() {
		synchronized (getSynchronizationLock()) {
			workQueue.clear();
		}
	}

	public int getAllTasksSize() {
		return getTasksSize();
	}

	/**
	 * Counts pending tile ids. getRealTasksSize instead counts queued plus actively running
	 * runnables.
	 */
	public int getTasksSize() {
		return taskUrls.size();
	}
	
	public int getRealTasksSize(){
		return this.getQueue().size() + this.getActiveCount();
	}
	
	/**
	 * Each call overwrites missingTilesTask. Earlier batches are not cancelled and still run, in
	 * submission order.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void requestMissingTiles(List<TileUrl> missingTiles) {
		synchronized(missingTilesTaskLock) {
			missingTilesTask = missingTaskExecutorService.submit(new MissingTilesTask(missingTiles));
		}
	}

	public boolean isTileInLayerCache(TileUrl url) {
		return layerCache != null ? layerCache.isTileInCache(url) : false;
	}

	public Bitmap getTileFromLayerCacheToTarget(TileUrl url, Bitmap target) {
		return layerCache != null ? layerCache.getToTarget(url, target) : null;
	}
	
	public boolean isTileInCacheAndEmpty(TileUrl url) {
		return layerCache != null ? layerCache.isTileEmpty(url) : false;
	}
	
	public boolean isTileToDraw(TileUrl url) {
		return layerCache != null ? layerCache.isTileToDraw(url) : false;
	}
	
	public void putBitmapInCache(TileUrl url, Bitmap bmp) {
		if(layerCache != null)
			layerCache.putBitmap(url, bmp);
	}
	
	public void putHolderInCache(TileUrl url, JniBitmapHolder holder) {
		if(layerCache != null)
			layerCache.putHolder(url, holder);
	}

	public void putEmptyTileInCache(TileUrl url) {
		if(layerCache != null)
			layerCache.putEmptyBitmap(url);
	}
	
	public double getLayerCacheSize() {
		return layerCache != null ? layerCache.getSize() : -1;
	}
	
	public void clearLayerCache() {
		if(layerCache != null) {
			layerCache.clear();
		}
	}

	/**
	 * Returns the lock used for synchronization; subclasses may provide a custom one.
	 */
	protected Object getSynchronizationLock() {
		// By default the executor object itself is the monitor for the recycled and offline state.
		return this;
	}
	
	public void incrementOfflineConnectionTries() {
		synchronized (getSynchronizationLock()) {
			if(offlineModeFlag){
				offlineConnectionTriesCounter++;
			}
		}
	}
	
	public boolean isOfflineMode(){
		return offlineModeFlag;
	}

	public boolean isPaused() {
		return pausedFlag;
	}

	@Override
	public boolean isRecycled(){
		return this.recycled;
	}

	public boolean isTaskInQueue(TileUrl url){
		return taskUrls.contains(url.getTileId());
	}

	/**
	 * Add task only if its not in queue
	 * @param url
	 * @return
	 */
	protected boolean putTaskIfNotInQueue(TileUrl url) {
		boolean wasAnyTaskAdded = false;
		Long tileId	= url.getTileId();
		synchronized(taskUrlsLock) {
			if(!recycled && !taskUrls.contains(tileId)) {
				taskUrls.add(tileId);
				wasAnyTaskAdded=true;
			} else {
				return false;
			}
		}

		// NEW_TASK_ADDED is sent outside the lock, only when an id was added.
		if(wasAnyTaskAdded) 
			sendCallbackEmptyMessage(What.NEW_TASK_ADDED);
		
		return true;
	}
	
	@Override
	public final void recycle() {
		// Reading and setting the flag inside one synchronized block means only the first caller
		// sees false and runs recycleProvider.
		boolean recycledBefore = recycled;
		boolean recycledNow = false;
		synchronized (getSynchronizationLock()) {
			recycledNow = recycled;
			recycled = true;
		}
		if(!recycledNow){
			recycleProvider();
		}
	}

	/**
	 * shutdownNow interrupts workers and drains the pool. Nulling the handler stops further
	 * callbacks. cancel(true) interrupts a running MissingTilesTask, which checks the interrupt
	 * flag between its phases.
	 */
	protected void recycleProvider() {
		clearLayerCache();
		this.shutdownNow();
		callbackHandler = null;
		synchronized(missingTilesTaskLock) {
			if(missingTilesTask != null) {
				if(!missingTilesTask.isDone()) {
					missingTilesTask.cancel(true);
				}
				missingTilesTask = null;
			}
			if(missingTaskExecutorService != null)
				missingTaskExecutorService.shutdown();
		}
		synchronized(taskUrlsLock) {
			taskUrls.clear();
		}
		workQueue.clear();
	}

	/**
	 * Afterwards clears the pending ids, which sends LAST_TASK_REMOVED if any were held.
	 */
	public void removeTasksFromWorkQueue() {
		this.getQueue().removeAll(workQueue);
		this.clearTasks();
	}

	private boolean containsTask(Long tileId) {
		synchronized (taskUrlsLock) {
			return taskUrls.contains(tileId);
		}
	}

	public void removeTask(TileUrl url) {
		Long tileId = url.getTileId();
		// The unlocked pre-check through containsTask skips the removal block when the id is not
		// pending.
		if(containsTask(tileId)){
			boolean wasLastTaskRemoved = false;
			synchronized (taskUrlsLock) {
				// Checked again under the lock because another thread may have removed the id
				// meanwhile. LAST_TASK_REMOVED is sent only when this removal empties the set.
				if(taskUrls.contains(tileId)){
					taskUrls.remove(tileId);
					// Runs under taskUrlsLock, so the size reflects the set just after this
					// removal.
					if(getAllTasksSize() == 0) {
						wasLastTaskRemoved = true;
					}
					else {
						wasLastTaskRemoved = false;
					}
				}
			}
			if(wasLastTaskRemoved){
				sendCallbackEmptyMessage(What.LAST_TASK_REMOVED);
			}
		}
	}
	
	public void setOfflineMode(boolean offlineMode){
		synchronized (getSynchronizationLock()) {
			// The counter resets only on a real change, so calling setOfflineMode(true) twice
			// keeps the count.
			if(offlineModeFlag != offlineMode){
				offlineConnectionTriesCounter = 0;
				offlineModeFlag = offlineMode;
			}
		}
	}
	
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try{
			while(pausedFlag){
				unpaused.await();
			}
		} catch (InterruptedException e){
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	public void pause() {
		pauseLock.lock();
		try {
			// Only tasks not yet started are held; tasks already running continue.
			pausedFlag = true;
		} finally {
			pauseLock.unlock();
		}
	}
	
	public void resume() {
		pauseLock.lock();
		try {
			pausedFlag = false;
			// Wakes every worker waiting in beforeExecute.
			unpaused.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}

	protected void sendCallbackUrlMessage(TileUrl tileUrl){
		// Skipped once recycled or after recycleProvider has nulled the handler.
		if(callbackHandler!=null && !isRecycled()) callbackHandler.sendMessage(this.getProviderType(), 4, tileUrl);
	}
	
	protected static int convertAlphaValue(int srcValue){
		// Maps a 0–100 percentage to 0–255 with truncation, for example 50 → 127.5 → 127 and 100 →
		// 255.
		return (int) (255 * (srcValue/100f));
	}
	
	/**
	 * Send callback message
	 * 
	 * @param what
	 */
	protected void sendCallbackEmptyMessage(int what) {
		if(callbackHandler!=null && !isRecycled()) {
			callbackHandler.sendEmptyMessage(tag, what);
		}
	}
	
	public boolean wereAnyOfflineConnectionTries(){
		return this.offlineConnectionTriesCounter > 0;
	}

	public abstract String getProviderType();

	protected abstract String getUrlMapType();

	
	/**
	 * Returns true if handler ask provider to generate tile from given url
	 * 
	 * @param tileUrl
	 * @return
	 */
	protected abstract boolean addWorkerTask(TileUrl tileUrl);


	/**
	 * Method that is called for getting missing tiles from cacheDb before adding refresh tasks for them
	 * 
	 * @param toGetFromDb
	 */
	protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> toGetFromDb) {
		// The default null means there is no DB cache, so MissingTilesTask generates every url
		// that is not in the layer cache.
		return null;
	}
	
	protected class MissingTilesTask implements Runnable{
		private List<TileUrl> tileUrls;
		public MissingTilesTask(List<TileUrl> missingTiles) {
			this.tileUrls = missingTiles;
		}

		@Override
		public void run() {
			List<TileUrl> missingTileUrls = tileUrls;
			// first get tiles from DB cache
			List<TileUrl> toGetFromDb = new ArrayList<TileUrl>();
			// Example: for missing [A,B,C] with A in the layer cache, toGetFromDb is [B,C]. If the
			// DB returns B, then toGenerate is [C], refresh gets [A,B], and only C goes to
			// addWorkerTask.
			for(TileUrl tileUrl : missingTileUrls) {
				if(!isTileInLayerCache(tileUrl))
					toGetFromDb.add(tileUrl);
			}
			// clone list (we will have to clear both lists)
			List<TileUrl> tileUrlsToRefresh = new ArrayList<TileUrl>(missingTileUrls);
			List<TileUrl> toGenerate = new ArrayList<TileUrl>(toGetFromDb);
			// get tiles from db cache
			TreeMap<TileUrl, JniBitmapHolder> tilesFromCacheDb = getTilesFromDbCache(toGetFromDb);
			if(tilesFromCacheDb != null && !tilesFromCacheDb.isEmpty()){
				for(TileUrl tileUrl : tilesFromCacheDb.keySet()){
					JniBitmapHolder tileFromDb = tilesFromCacheDb.get(tileUrl);
					// A null holder is the DB's mark for an empty tile, so it is cached as empty
					// rather than generated.
					if(tileFromDb == null){
						putEmptyTileInCache(tileUrl);
					} else {
						putHolderInCache(tileUrl, tileFromDb);
					}
					toGenerate.remove(tileUrl);
				}
			}
			// fire refresh callback for all tiles that will not be generated
			tileUrlsToRefresh.removeAll(toGenerate);
			
			// Checked before each phase so that recycle, or the cancel(true) interrupt, stops the
			// batch before any callbacks or new work.
			if(!recycled && !Thread.currentThread().isInterrupted()){
				for(TileUrl tileUrl : tileUrlsToRefresh){
					sendCallbackUrlMessage(tileUrl);
				}
			} else {
				return;
			}
		
			if(!recycled && !Thread.currentThread().isInterrupted()){
				for(TileUrl tileUrl : toGenerate){
						// The return value is ignored; putTaskIfNotInQueue inside addWorkerTask
						// filters out urls already pending.
						addWorkerTask(tileUrl);
					}
			} else {
				return;
			}
		}
	}
	
	public interface OnTimeoutListener{
		public void onServerTimeout(String domainName, String url);
		public void onServerUnreachable(String domainName, String url);
	}
	
}
