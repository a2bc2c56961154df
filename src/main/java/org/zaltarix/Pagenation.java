/*
 * Holds one page of results: the page number, the total, the page size and the rows. It is built
 * once and exposes only getters. The data set is kept by reference, so changes made through
 * getDataSet show up in every holder of that set.
 */
package org.zaltarix;

/**
 * 分页数据：当前页、总数、每页条数和本页的数据集。
 */
public class Pagenation<T> {
  private int current;
  private int total;
  private int size;
  private MemoryDataSet<T> dataSet;

  /**
   * Nothing is checked, so zero, negative or inconsistent numbers are stored just as they are
   * given.
   */
  public Pagenation(int current, int total, int size, MemoryDataSet<T> dataSet) {
    this.current = current;
    this.total = total;
    this.size = size;
    this.dataSet = dataSet;
  }

  public int getCurrent() {
    return current;
  }

  public int getTotal() {
    return total;
  }

  public int getSize() {
    return size;
  }

  public MemoryDataSet<T> getDataSet() {
    return dataSet;
  }
}
