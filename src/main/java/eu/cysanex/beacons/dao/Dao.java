/*
 * Stores the app's lists of stores, categories, selected categories and subcategories, beacons and
 * beacon filters, plus the selected store, through BaseDao's read and write, each under one fixed
 * key. Each write method saves a value under its key, and the matching read method fetches it back
 * with a cast. List readers turn a missing value into an empty list, while readSelectedStore can
 * return null. getInstance hands out one shared Dao, and the main beacon filter list is sorted by
 * priority before it is saved.
 */
package eu.cysanex.beacons.dao;

import android.content.Context;

import eu.cysanex.beacons.holders.Beacon;
import eu.cysanex.beacons.holders.BeaconFilter;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.holders.Store;
import eu.cysanex.beacons.holders.SubCategory;
import eu.cysanex.beacons.utils.FilterBeaconComparatorByPriority;
import eu.cysanex.beacons.x_base.BaseDao;

import java.util.ArrayList;
import java.util.Collections;

public class Dao extends BaseDao {

  /**
   * Each constant is the storage key for one value, so a write and its matching read must use the
   * same key or the read finds nothing. SUBCATEGORY_LIST holds the selected subcategories.
   */
  private static final String CATEGORY_LIST = "category_list";
  private static final String STORE_LIST = "store_list";
  private static final String SUBCATEGORY_LIST = "selected_subcategory_list";

  private static final String BEACON_FILTERS = "beacon_filters";
  private static final String BEACON_FILTERS_PROMO = "beacon_filters_promo";

  private static final String SELECTED_STORE = "selected_store";
  private static final String SELECTED_CATEGORY_LIST = "selected_category_list";

  private static final String BEACONS = "beacons";

  /**
   * The single shared instance, built by the first getInstance call.
   */
  private static Dao dao;

  /**
   * Every read and write below passes this value to BaseDao, so all keys go through the same
   * storage method.
   */
  private StorageMethod STORAGE_METHOD = StorageMethod.InternalFiles;
  private static Context context;

  public Dao(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * Each call replaces the static context with c, but the Dao itself is built only on the first
   * call, so the instance keeps the context it was constructed with for its BaseDao.
   */
  public static Dao getInstance(Context c) {
    context = c;
    if (dao == null) {
      dao = new Dao(c);
    }
    return dao;
  }

  public void writeStoreList(ArrayList<Store> storeList) {
    write(STORAGE_METHOD, storeList, STORE_LIST);
  }

  public ArrayList<Store> readStoreList() {
    // The stored object is cast without a check, so a value of another type under this key fails
    // here with ClassCastException. A null from read, as when nothing has been stored yet, becomes
    // an empty list, so callers need no null check; the other list readers follow the same
    // pattern.
    ArrayList<Store> storeList = (ArrayList<Store>) read(STORAGE_METHOD, STORE_LIST);
    if (storeList == null) storeList = new ArrayList<>();
    return storeList;
  }

  public void writeCategoryList(ArrayList<Category> categoryList) {
    write(STORAGE_METHOD, categoryList, CATEGORY_LIST);
  }

  public ArrayList<Category> readCategoryList() {
    ArrayList<Category> categoryList = (ArrayList<Category>) read(STORAGE_METHOD, CATEGORY_LIST);
    if (categoryList == null) categoryList = new ArrayList<>();
    return categoryList;
  }

  public void writeSelectedSubcategoryList(ArrayList<SubCategory> subCategoryList) {
    write(STORAGE_METHOD, subCategoryList, SUBCATEGORY_LIST);
  }

  public ArrayList<SubCategory> readSelectedSubcategoryList() {
    ArrayList<SubCategory> subCategoryList =
        (ArrayList<SubCategory>) read(STORAGE_METHOD, SUBCATEGORY_LIST);
    if (subCategoryList == null) subCategoryList = new ArrayList<>();
    return subCategoryList;
  }

  public void writeBeacons(ArrayList<Beacon> beacons) {
    write(STORAGE_METHOD, beacons, BEACONS);
  }

  public ArrayList<Beacon> readBeacons() {
    ArrayList<Beacon> beacons = (ArrayList<Beacon>) read(STORAGE_METHOD, BEACONS);
    if (beacons == null) beacons = new ArrayList<>();
    return beacons;
  }

  public void writeBeaconsFilter(ArrayList<BeaconFilter> beacons) {
    // Sorts the caller's list in place before saving, so the list passed in is reordered too, and
    // readBeaconsFilter returns entries in the comparator's order. An empty list skips the sort
    // and is saved as it is.
    if(beacons.size()>0){
      Collections.sort(beacons, new FilterBeaconComparatorByPriority());
    }

    write(STORAGE_METHOD, beacons, BEACON_FILTERS);
  }

  public ArrayList<BeaconFilter> readBeaconsFilter() {
    ArrayList<BeaconFilter> beacons = (ArrayList<BeaconFilter>) read(STORAGE_METHOD, BEACON_FILTERS);
    if (beacons == null) beacons = new ArrayList<>();
    return beacons;
  }

  public void writeBeaconsFilterPromo(ArrayList<BeaconFilter> beacons) {
    // Unlike writeBeaconsFilter, this list is saved in the order given.
    write(STORAGE_METHOD, beacons, BEACON_FILTERS_PROMO);
  }

  public ArrayList<BeaconFilter> readBeaconsFilterPromo() {
    ArrayList<BeaconFilter> beacons =
        (ArrayList<BeaconFilter>) read(STORAGE_METHOD, BEACON_FILTERS_PROMO);
    if (beacons == null) beacons = new ArrayList<>();
    return beacons;
  }

  public void writeSelectedCategoryList(ArrayList<Category> selectedCategoryList) {
    write(STORAGE_METHOD, selectedCategoryList, SELECTED_CATEGORY_LIST);
  }

  public ArrayList<Category> readSelectedCategoryList() {
    ArrayList<Category> categoryList = (ArrayList<Category>) read(STORAGE_METHOD,
        SELECTED_CATEGORY_LIST);
    if (categoryList == null) categoryList = new ArrayList<>();
    return categoryList;
  }

  public void writeSelectedStore(Store selectedStore) {
    write(STORAGE_METHOD, selectedStore, SELECTED_STORE);
  }

  public Store readSelectedStore() {
    // There is no fallback here, so this returns null when read gives null and callers must check
    // for it.
    Store selectedStore = (Store) read(STORAGE_METHOD, SELECTED_STORE);
    return selectedStore;
  }
}
