package mobi.telvono.adrequestor;

/**
 * The requestor calls at most one of these per getAdHtmlAsync call, and adTimeout may arrive on
 * the timer's thread.
 */
public interface AdRequestListener {

	/** This function should be called when the ad has been fetched successfully.
	 * 	Note that the listener needs to check that the ad is not a blank or an error ad,
	 * 	Blank ads should still be graded as HouseAds, and error ads should call adFailed.
	 *	Error ads need to be checked with string comparison to make sure that they are not feed through
	 *	as ad html!
	 * 
	 * @param html
	 */
	public void adFetched(String html);
	
	/** This function should be called when there was some sort of error, either errored,
	 * 	error page, empty, network failure, etc etc.
	 * 
	 */
	public void adFailed();

	/** This is just a special form of adFailed, but should be able to be used to increase the 
	 * 	timeout on subsequent calls to the service.
	 * 
	 */	
	public void adTimeout();
}
