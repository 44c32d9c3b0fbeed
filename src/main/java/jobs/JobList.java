package jobs;

import sys.ArrayUtils;

/**
 * Array of jobs without duplicates; each change replaces the array rather than editing it in
 * place.
 */
public final class JobList
{
  public Job[] items;

  public JobList(Job... paramVarArgs)
  {
    this.items = paramVarArgs;
  }

  public final boolean add(Job paramUploadJob)
  {
    int i = this.items.length;
    this.items = ArrayUtils.addIfAbsent(this.items, paramUploadJob, new Job[1 + this.items.length]);
    // Returns true only when the array grew, meaning the job was not already present.
    return i != this.items.length;
  }

  public final boolean isEmpty()
  {
    return this.items.length == 0;
  }

  public final void remove(Job paramUploadJob)
  {
    // The length check keeps the new array size from going negative on an empty list.
    if (this.items.length > 0)
      this.items = ArrayUtils.removeElement(this.items, paramUploadJob, new Job[-1 + this.items.length]);
  }
}
