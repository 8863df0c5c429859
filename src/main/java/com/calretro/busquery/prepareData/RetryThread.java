/*
 * Runs one download for a line and direction on its own thread, making up to 15 attempts 100 ms
 * apart and writing each attempt's result into the owner's downloadOk.
 */
package com.calretro.busquery.prepareData;

public class RetryThread extends Thread {

	private String line;
	private String direction;
    final ChicagoBusDownloader owner;
    
	public RetryThread(ChicagoBusDownloader down, String s, String d) {
		super();
		owner = down;
		line = s;
		direction = d;
	}
	
	@Override
	public void run() {
		int retryCount = 15;
		while(retryCount > 0) {
			boolean res = owner.downloadOk = owner.tryDownload(line, direction);
			if(res)
				break;
			retryCount--;
			try {
				Thread.sleep(100);
			} catch(Exception e) {
				
			}
			System.out.println("Retry : " + retryCount);
		}
	}
}
