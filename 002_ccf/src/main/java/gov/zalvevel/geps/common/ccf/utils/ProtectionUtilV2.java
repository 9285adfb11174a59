/*
 * Throttles repeated requests for the same file from the same client address, using an in-memory,
 * process-wide map of counters keyed first by file ID and then by IP. Each check first evicts
 * counters that have been idle for three minutes, then counts the current request, then rejects it
 * once the count exceeds ten. Every access to the shared map is synchronized on the map itself.
 */
package gov.zalvevel.geps.common.ccf.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProtectionUtilV2 {

	/**
	 * key=fileID,value = (key=ip, value=TimeCount)
	 */
	private static final Map<String, Map<String, TimeCount>> fileIdIpTimeCountMap = new HashMap<String, Map<String, TimeCount>>();
	// 3 mins
	private static final int diffTimeInSecond = 60 * 3;
	// 最多 request 數量
	private static final int maxCount = 10;

	/**
	 * The steps run in this order so that stale counters are gone before counting and the current
	 * request is included in the test, which makes the 11th request within the window the first
	 * one rejected. Each helper takes the lock on its own, so other threads' calls can run between
	 * the steps. On rejection an error is sent on the response and an Exception is thrown to the
	 * caller.
	 */
	public static void check(HttpServletRequest request, HttpServletResponse response, String fileID) throws Exception {
	
		clear();	
	
		String ipAddress = request.getRemoteAddr();
	
		addRequestCount(ipAddress, fileID);
	
		if (!isValidRequest(ipAddress, fileID)) {
			response.setCharacterEncoding("UTF-8");
            response.sendError(HttpServletResponse.SC_OK, "過多 request，請洽系統管理員。PCC_TOO_MUCH_REQUEST");
			throw new Exception("過多 request，請洽系統管理員。");
		}
	
	
	}

	/**
	 * <pre>
	 * 累計 ip 對 fileID 的 request 次數，並更新最後存取時間
	 * </pre>
	 * @param ipAddress
	 * @param fileID
	 */
	private static void addRequestCount(String ipAddress, String fileID) {

		synchronized (fileIdIpTimeCountMap) {
			
			Map<String, TimeCount> ipTimeCountMap = fileIdIpTimeCountMap.get(fileID);
			// A missing or empty per-file map is replaced with a fresh one that holds this IP at
			// count 1.
			if (ipTimeCountMap != null && ipTimeCountMap.size() > 0) {
				
				TimeCount queryIpTimeCount = ipTimeCountMap.get(ipAddress);
				
				if( queryIpTimeCount == null ){
					TimeCount newTimeCount = new TimeCount();
					newTimeCount.setLastVisitTimestamp(System.currentTimeMillis());
					newTimeCount.setCount(1);
					
					ipTimeCountMap.put(ipAddress, newTimeCount);
				}else{
					// Rejected requests are counted too and refresh the timestamp, so a client
					// that keeps retrying stays blocked until it pauses for the full window.
					queryIpTimeCount.setLastVisitTimestamp(System.currentTimeMillis());
					queryIpTimeCount.setCount(queryIpTimeCount.getCount() + 1);
				}
				
			} else {
				TimeCount newTimeCount = new TimeCount();
				newTimeCount.setLastVisitTimestamp(System.currentTimeMillis());
				newTimeCount.setCount(1);
				
				Map<String, TimeCount> newIpTimeCountMap = new HashMap<String, TimeCount>();
				newIpTimeCountMap.put(ipAddress, newTimeCount);
				
				fileIdIpTimeCountMap.put(fileID, newIpTimeCountMap);		
			}
		}
	}

	private static void clear() {
		synchronized (fileIdIpTimeCountMap) {
			
			// 清 fileID
			Iterator<Map.Entry<String, Map<String, TimeCount> >> fileIdIterator = fileIdIpTimeCountMap.entrySet().iterator();
			while(fileIdIterator.hasNext()){
				Map.Entry<String, Map<String, TimeCount> > fileIdEntry = fileIdIterator.next();
				Map<String, TimeCount> ipTimeCountMap = fileIdEntry.getValue();
				
				// 清 ip
				Iterator<Map.Entry<String, TimeCount> > ipIterator = ipTimeCountMap.entrySet().iterator();
				while(ipIterator.hasNext()){
					Map.Entry<String, TimeCount> ipEntry = ipIterator.next();
					TimeCount timeCount = ipEntry.getValue();
					
					long lastVisitTimestamp = timeCount.getLastVisitTimestamp();
					
					long currentTimestamp = System.currentTimeMillis();
					
					long diffTimestamp = currentTimestamp - lastVisitTimestamp;
					
					// The window is measured from the last request, not the first: with requests
					// one minute apart the counter is never evicted, so the 11th such request is
					// rejected.
					if( diffTimestamp >= diffTimeInSecond * 1000 ){
						ipIterator.remove();
					}
				}
				
				// Dropping emptied per-file maps keeps the outer map from growing with file IDs
				// that are no longer requested.
				if( ipTimeCountMap.isEmpty() ){
					fileIdIterator.remove();
				}
			}
		}
	}

	/**
	 * <pre>
	 * 檢核 fileID 與 ip 在時間內，是否頻繁下載(過多 request)
	 * </pre>
	 * @param ipAddress
	 * @param fileID
	 * @return : boolean
	 */
	private static boolean isValidRequest(String ipAddress, String fileID) {

		synchronized (fileIdIpTimeCountMap) {
			Map<String, TimeCount> fileIdMap = fileIdIpTimeCountMap.get(fileID);
			if (fileIdMap != null && fileIdMap.size() > 0) {
				TimeCount timeCount = fileIdMap.get(ipAddress);
				
				if( timeCount == null ){
					return true;
				}
				
				long currentCount = timeCount.getCount();
				System.out.println(" ProtectionUtilV2 currentCount ==> "+ currentCount);
				
				// The test is strictly greater than maxCount, so counts 1 through 10 pass.
				if (currentCount > maxCount) {
					System.out.println("[ProtectionUtil] 警告：目前已累計 request 次數已經過多! fileID=[" + fileID + "], ip=[" + ipAddress + "], 目前累計次數=[" + currentCount + "]");
					return false;
				}
			}
	
			return true;
		}
	}

	private static class TimeCount {
		/**
		 * 最後存取的時間戳記
		 */
		private long lastVisitTimestamp;
		/**
		 * 存取次數
		 */
		private long count;
		
		public void setLastVisitTimestamp(long lastVisitTimestamp) {
			this.lastVisitTimestamp = lastVisitTimestamp;
		}
		
		public long getLastVisitTimestamp() {
			return lastVisitTimestamp;
		}
		
		public void setCount(long count) {
			this.count = count;
		}
		
		public long getCount() {
			return count;
		}
	}

}
