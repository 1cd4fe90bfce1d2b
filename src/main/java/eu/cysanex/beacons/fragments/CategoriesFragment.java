/*
 * Shows the catalogue categories in a grid and, when one is tapped, opens a panel of clickable
 * subcategory chips for it. Tapping a chip adds that subcategory to, or removes it from, a
 * selection list read from the Dao. linkUI finds the views, init loads the selection and the
 * catalogue and reports the starting count to the hosting CategoriiActivity, setData attaches the
 * grid adapter, and setActions wires the grid's layout, scroll and click handling. The selection
 * list and the nrCategories counter are shared state that selectCategory and deselectCategory keep
 * in step, pushing each count change back to the activity.
 */
package eu.cysanex.beacons.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wefika.flowlayout.FlowLayout;

import eu.cysanex.beacons.R;
import eu.cysanex.beacons.activities.CategoriiActivity;
import eu.cysanex.beacons.adapters.CategoriiAdapter;
import eu.cysanex.beacons.dao.Dao;
import eu.cysanex.beacons.holders.Beacon;
import eu.cysanex.beacons.holders.Category;
import eu.cysanex.beacons.holders.SubCategory;
import eu.cysanex.beacons.x_base.BaseFragment;

import java.util.ArrayList;

public class CategoriesFragment extends BaseFragment {

	/**
	 * categories is the full catalogue shown in the grid; selectedCategories holds categories
	 * whose subcategory lists contain only the chosen subcategories, matched by id.
	 */
	private ArrayList<Category> categories, selectedCategories;
	private ArrayList<Beacon> beacons;

	private GridView categorii_gridview;
	private CategoriiActivity categoriiActivity;

	private LinearLayout categories_fragment_container;
	private FrameLayout flow_layout_container, flow_layout_container_after,
			categorii_gridview_container;
	private TextView first_triangle, second_triangle, third_triangle;

	private ViewGroup.LayoutParams grid_params, flow_params;
	private int grid_height;
	/**
	 * canRemoveFlowLayout stays false while a tap's scroll animation runs, so the scroll events it
	 * causes don't close the panel.
	 */
	private boolean isOpen = false, canRemoveFlowLayout = false;
	/**
	 * Count of chosen subcategories, not counting ones already flagged checked at load; every
	 * change is mirrored to the activity.
	 */
	private int nrCategories;
	private CategoriiAdapter adapter;

	public void setNrCategories(int nrCategories) {
		this.nrCategories = nrCategories;
	}

	private Handler handler;

	@Override
	protected int getLayoutResId() {
		return R.layout.categories_fragment;
	}

	@Override
	protected void linkUI() {
		super.linkUI();

		categorii_gridview = (GridView) views.get(R.id.categorii_gridview);

		first_triangle = views.getTextView(R.id.first_triangle);
		second_triangle = views.getTextView(R.id.second_triangle);
		third_triangle = views.getTextView(R.id.third_triangle);

		categorii_gridview.setEnabled(true);

		flow_layout_container = (FrameLayout) views
				.get(R.id.flow_layout_container);
		flow_layout_container_after = (FrameLayout) views
				.get(R.id.flow_layout_container_after);

		grid_params = categorii_gridview.getLayoutParams();
		flow_params = categorii_gridview.getLayoutParams();

		categories_fragment_container = views
				.getlinearLayout(R.id.categories_fragment_container);

		// The Handler binds to the looper of the thread running linkUI, so the delayed steps in
		// the click listener run on that thread.
		handler = new Handler();
	}

	@Override
	protected void init() {
		super.init();

		// Throws ClassCastException if the host activity is not a CategoriiActivity.
		categoriiActivity = (CategoriiActivity) activityFragments;
		Dao dao = new Dao(getActivity());

		selectedCategories = dao.readSelectedCategoryList();

		// Count the selected subcategories that are not already checked
		nrCategories = 0;
		// For example, two selected categories holding 3 and 2 subcategories, one of them checked,
		// give 3 + 2 - 1 = 4.
		for (Category c : selectedCategories) {
			nrCategories += c.getSubcategories().size();

			for (SubCategory sub : c.getSubcategories()) {
				if (sub.isCheck()) {
					nrCategories--;
				}
			}
		}

		categoriiActivity.setNrCategories(nrCategories);

		categories = dao.readCategoryList();

		beacons = dao.readBeacons();
	}

	public ArrayList<Category> getSelectedCategories() {
		return selectedCategories;
	}

	@Override
	protected void setData() {
		super.setData();

		// Falls back to the shared Dao instance when init left the catalogue null.
		if (categories == null) {
			categories = Dao.getInstance(getActivity()).readCategoryList();
		}

		adapter = new CategoriiAdapter(activityFragments, categories);

		categorii_gridview.setAdapter(adapter);
	}

	@Override
	protected void setActions() {
		super.setActions();

		ViewTreeObserver viewTreeObserver = categorii_gridview
				.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// Removing the listener first makes this run once, after the first
							// layout pass, when the grid has a measured height instead of 0.
							categorii_gridview.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);

							grid_height = categorii_gridview.getHeight();
						}
					});
		}

		categorii_gridview
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							final int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// Scrolling closes the panel only after the tap sequence has finished and
						// set the flag.
						if (canRemoveFlowLayout) {
							flow_layout_container.setVisibility(View.GONE);
							adapter.setSelectedPosition(-1);
						}

					}
				});

		categorii_gridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {

						// Trace of a tap: highlight, build the chips and start scrolling now; 250
						// ms later show the panel and triangle; 200 ms after that scroll again;
						// 250 ms after that let scrolling close the panel, about 700 ms in all.
						canRemoveFlowLayout = false;

						adapter.setSelectedPosition(position);
						adapter.notifyDataSetChanged();

						setSubcategories(position);

						// Scrolls the tapped item to the top of the grid.
						categorii_gridview.smoothScrollToPositionFromTop(
								position, 0);
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								flow_layout_container.setVisibility(View.VISIBLE);

								flow_layout_container.setScrollContainer(true);

								// Show the triangle under the column of the tapped item
								if (position % 3 == 0) {
									// Positions leaving remainder 0 when divided by 3 (0, 3, 6,
									// ...) use the first triangle. For example, 9 gives the first
									// triangle and 10 gives the second.
									first_triangle.setTextColor(Color
											.parseColor(categories.get(position)
													.getColor()));
									first_triangle
											.setVisibility(View.VISIBLE);
									second_triangle.setVisibility(View.GONE);
									third_triangle.setVisibility(View.GONE);
								}

								// 1, 4, 7, 10, ...
								if (position % 3 == 1) {
									second_triangle.setTextColor(Color
											.parseColor(categories.get(position)
													.getColor()));
									first_triangle.setVisibility(View.GONE);
									second_triangle
											.setVisibility(View.VISIBLE);
									third_triangle.setVisibility(View.GONE);
								}

								// 2, 5, 8, 11, ...
								if (position % 3 == 2) {
									third_triangle.setTextColor(Color
											.parseColor(categories.get(position)
													.getColor()));
									first_triangle.setVisibility(View.GONE);
									second_triangle.setVisibility(View.GONE);
									third_triangle.setVisibility(View.VISIBLE);
								}

								// The panel takes the category's colour; Color.parseColor throws
								// IllegalArgumentException if the colour string cannot be parsed.
								flow_layout_container_after
										.setBackgroundColor(Color
												.parseColor(categories.get(
														position).getColor()));

								isOpen = true;
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										categorii_gridview
												.smoothScrollToPositionFromTop(
														position, 0);
										if (position == 25 || position == 24) {
											categorii_gridview
													.smoothScrollToPositionFromTop(
															categorii_gridview
																	.getCount() - 1,
															0);
										}

										// This Handler binds to the looper this Runnable runs on,
										// so the flag is set on the same thread as the other
										// steps.
										new Handler()
												.postDelayed(
														new Runnable() {

															@Override
															public void run() {
																canRemoveFlowLayout = true;
															}
														},
														250L);
									}
								}, 200L);
							}
						}, 250L);
					}
				});

	}

	private void setSubcategories(final int position) {
		FlowLayout flowLayout = (FlowLayout) views.get(R.id.flow_layout);
		// Clears the chips of a previously opened category so they don't accumulate.
		flowLayout.removeAllViews();

		// A position past the end of the catalogue leaves the panel empty.
		if (position < categories.size()) {
			final Category categ = categories.get(position);
			Log.d("CATEGORIES",
					"Setting categ: " + categ.getName() + ", "
							+ categ.getSubcategories().size());

			for (final SubCategory subCateg : categ.getSubcategories()) {
				final TextView txt = new TextView(getActivity());
				FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
						FlowLayout.LayoutParams.WRAP_CONTENT,
						FlowLayout.LayoutParams.WRAP_CONTENT);
				// Margins and padding are raw pixel values, not scaled for screen density.
				layoutParams.setMargins(10, 10, 10, 10);
				txt.setLayoutParams(layoutParams);

				// Unselected style: shadow at 70% and fill at 80% of the category colour's
				// brightness, with white text.
				setBackgroundToTextView(
						darkerColor(categ.getColor(), 0.7F),
						darkerColor(categ.getColor(),
								0.8F), txt,
						R.drawable.txt_green_shadow);

				txt.setPadding(20, 20, 20, 20);
				txt.setText(subCateg.getName());
				txt.setTextColor(getResources().getColor(R.color.white));
				txt.setClickable(true);
				txt.setGravity(Gravity.CENTER);

				// Chips already in the selection are drawn as selected. selectCategory leaves the
				// counter and the toast alone for them, because they are already selected.
				if (isSelected(categ, subCateg)) {
					selectCategory(txt, position, subCateg);
				}

				txt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The state is read at click time, so each tap toggles the chip between
						// selected and unselected.
						if (!isSelected(categ, subCateg)) {
							selectCategory(txt, position, subCateg);
						} else {
							deselectCategory(txt, position, subCateg);
						}
					}
				});

				flowLayout.addView(txt);
				Log.d("CATEGORIES", "Setting subCateg: " + subCateg.getName()
						+ ", " + subCateg.getId());
			}

			flowLayout.setVerticalScrollBarEnabled(true);
		}
	}

	/**
	 * Scales the HSV value (brightness) by degree while hue and saturation stay the same; with
	 * 0.7, a value of 1.0 becomes 0.7. The result from HSVToColor is fully opaque.
	 */
	private int darkerColor(String sColor, float degree) {
		float[] hsv = new float[3];
		int color = Color.parseColor(sColor);
		Color.colorToHSV(color, hsv);
		hsv[2] *= degree; // value component
		color = Color.HSVToColor(hsv);

		return color;
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundToTextView(int shColor, int bgColor,
			TextView txt, int drawableRes) {
		// mutate() gives this chip its own drawable state, so recolouring it does not change other
		// chips built from the same resource; the casts need a layer-list whose shaddow and bg
		// layers are shapes.
		Drawable tempDrawable = getResources().getDrawable(drawableRes).mutate();
		LayerDrawable bubble = (LayerDrawable) tempDrawable;

		GradientDrawable solidColor = (GradientDrawable) bubble
				.findDrawableByLayerId(R.id.shaddow);
		solidColor.setColor(shColor);

		GradientDrawable bgcColor = (GradientDrawable) bubble
				.findDrawableByLayerId(R.id.bg);
		bgcColor.setColor(bgColor);

		txt.setBackground(tempDrawable);
	}

	/**
	 * Compares ids, not object identity, so catalogue objects and the entries in
	 * selectedCategories match each other.
	 */
	public boolean isSelected(Category categ, SubCategory subCat) {
		for (Category c : selectedCategories) {
			if (categ.getId() == c.getId()) {
				for (SubCategory s : c.getSubcategories()) {
					if (s.getId() == subCat.getId()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void selectCategory(TextView txt, int position,
			SubCategory subCategory) {

		// The counter check runs before the selection list is updated below; checking afterwards
		// would always find the subcategory selected.
		if (!isSelected(categories.get(position), subCategory)) {
			nrCategories++;
			categoriiActivity.setNrCategories(nrCategories);
		}

		Category categ = categories.get(position);
		// Selected style: white fill with black text.
		setBackgroundToTextView(
				darkerColor(categ.getColor(), 0.7F),
				getResources().getColor(R.color.white), txt, R.drawable.txt_white_shadow);
		txt.setBackgroundColor(getResources().getColor(R.color.white));
		txt.setPadding(20, 20, 20, 20);
		txt.setTextColor(getResources().getColor(R.color.black));

		boolean found = false;
		Category mine = null;

		// Finds the selection entry whose id matches the tapped category.
		for (Category category : selectedCategories) {
			if (category.getId() == categories.get(position).getId()) {
				found = true;
				mine = category;
			}
		}

		if (!found) {
			mine = categories.get(position);

			// Adds a copy with a fresh empty subcategory list, so adding chosen subcategories
			// never alters the catalogue category's own list.
			Category newC = new Category(mine.getId(), mine.getName(),
					new ArrayList<SubCategory>(), mine.getColor(),
					mine.getFile_url());

			selectedCategories.add(newC);
			mine = newC;
		}

		boolean foundSub = false;

		for (SubCategory sub : mine.getSubcategories()) {
			if (sub.getId() == subCategory.getId()) {
				foundSub = true;
			}
		}

		// Prevents the same subcategory id from being stored twice; only a newly added subcategory
		// is announced.
		if (!foundSub) {
			mine.getSubcategories().add(subCategory);
			categoriiActivity.showToast("Categoria a fost adaugata");
		}
	}

	public void deselectCategory(TextView txt, int position,
			SubCategory subCategory) {
		Category categ = categories.get(position);

		// A checked subcategory was not counted at load, so deselecting it clears its flag instead
		// of decrementing; with a count of 4, removing an unchecked one gives 3, removing a
		// checked one keeps 4.
		if (isSelected(categ, subCategory)) {
			if (!subCategory.isCheck()) {
				nrCategories--;
				categoriiActivity.setNrCategories(nrCategories);
			} else {
				subCategory.setIsCheck(false);
			}
		}

		setBackgroundToTextView(
				darkerColor(categ.getColor(), 0.7F),
				darkerColor(categ.getColor(),
						0.8F), txt,
				R.drawable.txt_green_shadow);

		txt.setPadding(20, 20, 20, 20);
		txt.setTextColor(getResources().getColor(R.color.white));

		// Removes the subcategory, or the whole category entry when it holds only this one, so no
		// empty category stays in the selection.
		outer:
		for (Category category : selectedCategories) {
			if (category.getId() == categories.get(position).getId()) {

				for (SubCategory sub : category.getSubcategories()) {
					if (sub.getId() == subCategory.getId()) {

						if (category.getSubcategories().size() == 1) {
							selectedCategories.remove(category);
						} else {
							category.getSubcategories().remove(sub);
						}

						categoriiActivity.showToast("Categoria a fost stearsa");
						// Leaving both loops right after the removal keeps the for-each iterators
						// from advancing over a modified list, which would throw
						// ConcurrentModificationException.
						break outer;
					}
				}
			}
		}
	}

	/**
	 * Returns false when the press was used to close an open panel, and true when the panel was
	 * already hidden.
	 */
	public boolean onBackPressed() {
		if (flow_layout_container.getVisibility() == View.VISIBLE) {
			flow_layout_container.setVisibility(View.GONE);
			adapter.setSelectedPosition(-1);
			return false;
		} else {
			return true;
		}
	}
}
