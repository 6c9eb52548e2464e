package unnamed;

public final class MemoryUtil
{
  /**
   * Runs gc and returns the free memory in bytes, or -1 on error.
   */
  public static long gcFreeMemory()
  {

    try

    {
      Runtime.getRuntime().gc();

      String ramFree = System.getProperty("com.nokia.memoryramfree");
      if (ramFree != null)
      {
        return Long.parseLong(ramFree);
      }
      else
      {
        return Runtime.getRuntime().freeMemory(); //available for further allocations
      }

    }
    catch (Exception e)
    {
      Log.error("Serious Log.error: gcFreeMemory");
      return -1;
    }
  }
}
