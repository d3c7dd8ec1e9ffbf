package unnamed;

/**
 * Table of entries holding an instance id, a state (-1001 free, -1002 pending,
 * -1003 done) and a counter.
 */
public abstract class PendingTable {


	// Fields.
    public static int[][] entries = new int[1][3];


    // Static methods.
    public static void reset()
    {
      // entries holds a single row, so these loops only ever touch entries[0].
      for (int i = 0; i < PendingTable.entries.length; i++)
      {
        PendingTable.entries[i][0] = -1001;
        PendingTable.entries[i][1] = -1001;
        PendingTable.entries[i][2] = 0;
      }
    }


  /**
   * Frees every entry whose state is done (-1003).
   */
  public static void clearDone()
  {
    for (int i = 0; i < entries.length; i++)
    {
      if (entries[i][1] == -1003)
      {
        entries[i][0] = -1001;
        entries[i][1] = -1001;
        entries[i][2] = 0;
      }
    }
  }

  public static void markPending(int instanceId)
  {
  	// Every entry is overwritten, not just a free one, so a later call replaces the earlier id.
  	for (int i = 0; i < entries.length; i++)
  	{
  		entries[i][0] = instanceId;
      	entries[i][1] = -1002;
      	entries[i][2] = 0;	
  	}
  }    

  /**
   * Marks the pending (-1002) entries of `instanceId` as done (-1003).
   */
  public static void markDone(int instanceId)
  {
  	for (int i = 0; i < entries.length; i++)
  	{
    	// Entries of other ids, or not in the pending state, keep their values.
    	if (entries[i][0] == instanceId && entries[i][1] == -1002)
    	{
      		entries[i][1] = -1003;
    	} 
  	}
  }  

}
