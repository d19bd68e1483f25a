/*
 * Value object pairing an API id with a non-empty array of int tags, as one entry of API metadata.
 * equals and hashCode compare the id and the array contents, so two instances built from equal
 * arrays count as one element in a set. getInstanceApi joins the id and tags into a single
 * "|"-separated string for storage in instance metadata. The registration-related getters return
 * fixed values, and group is always "Compress_".
 */
package com.drarenor.loadbalance.scan.metadata.compress;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.Assert;

public class DWCommonApiMetadata implements DWAPiMetadata {

  private String id;
  private int[] tags;

  public DWCommonApiMetadata(String apiId, int[] tags) {

    // Spring's Assert throws IllegalArgumentException, as does the check below for a null or
    // zero-length tags array.
    Assert.notNull(apiId, "apiId must not be null");

    if (ArrayUtils.isEmpty(tags)) {
      throw new IllegalArgumentException("tags must not be empty");
    }

    this.id = apiId;
    // The array reference is kept as given, so later changes by the caller alter getTags, equality
    // and the hash.
    this.tags = tags;
  }

  @Override
  public String getAPIid() {
    return this.id;
  }

  @Override
  public boolean getRegister() {
    return false;
  }
  
  @Override
  public String getRegisterId() {
	  return this.id;
  }

  @Override
  public String getInstanceMatchId() {
	return null;
  }
  
  @Override
  public int[] getTags() {
    return this.tags;
  }

  @Override
  public String group() {
    return "Compress_";
  }

  @Override
  public boolean registerServiceMetadata() {
    return false;
  }
  
  @Override
  public String getInstanceApi() {
	  // Example: id "a" with tags {1, 2} produces "a|1|2".
	  StringBuilder stringBuilder = new StringBuilder(id);
	  for (int tag : tags) {
		  stringBuilder.append("|").append(tag);
	  }
	  return stringBuilder.toString();
  }
  
  @Override
  public boolean equals(Object o) {
	  if (this == o) return true;
	  if (o == null || getClass() != o.getClass()) return false;
	  DWCommonApiMetadata that = (DWCommonApiMetadata) o;
	  // Arrays.equals compares element by element, so distinct arrays with the same contents are
	  // equal.
	  return Objects.equals(id, that.id) &&
			  Arrays.equals(tags, that.tags);
  }
  
  @Override
  public int hashCode() {
	  int result = Objects.hash(id);
	  result = 31 * result + Arrays.hashCode(tags);
	  return result;
  }
  
  @Override
  public String toString() {
	  return "DWCommonApiMetadata{" +
			  "id='" + id + '\'' +
			  ", tags=" + Arrays.toString(tags) +
			  '}';
  }
}
