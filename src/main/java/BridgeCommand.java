public class BridgeCommand {
	/**
	 * the tab from which the command reads arguments
	 */
	int tab = 0;
	int count = 0;

	String source = null;

	String domain = null;

	String type = null;

	String priv = null;
	
	final String privKey = "_priv";
	final String tabKey = "_tab";
	final String sourceKey = "_source";
	final String domainKey = "_domain";
	final String typeKey = "_type";
	/**
	 * assigning the values to reserved parameters
	 * @param k the key of the reserved parameter
	 * @param v the value of the parameter
	 */
	public void assign(String k, String v) {
		if (k.equals(tabKey)) {
			/** obtaining the tab from which the command reads the parameters */
			tab = Integer.parseInt(v);
		}
		else if (k.equals(privKey)) {
			priv = v;
		}
		else if (k.equals(sourceKey)) {
			source = v;
		}
		else if (k.equals(domainKey)) {
			domain = v;
		}
		else if (k.equals(typeKey)) {
			type = v;
		}
	}
	
	public String getSource(){
		return source;
	}

	/**
	 * brings the tab that issued the command back into view
	 */
	public void dispatchResult(){
		AppServices.instance.prepare();
		try {
			AppServices.vm.push(AppServices.vm.internString(getSource()));
			AppServices.instance.execute(0, 74);
		} finally {
			AppServices.instance.cancel();
		}
	}

	public void dispatchIfAsync(){
		if( type!=null && type.equals("async") )
			dispatchResult();
		
	}
}
