/*
 * Keeps one process-wide product catalog: a tree of Category nodes parsed from
 * products/<productId>/<productId>.json and looked up by model id, code or model. setProductId
 * loads the catalog and requests a download when <productId>.zip is missing. extractProductZip and
 * reextractProducts unpack that zip under Constant.cloudWindowDir, and reextractProducts then
 * reloads the tree. Lookups by code or model load the catalog lazily when the tree is empty, while
 * image lookups request a download instead. Category images are read from the images folder beside
 * the JSON.
 */
package com.garrevan.base;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.base.util.FileUtils;
import com.garrevan.base.util.LogUtil;
import com.garrevan.garrevan.adapter.DeviceDataManager;
import com.ixritec.machtalk.bean.export.Category;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog {
	private static final String TAG = ProductCatalog.class.getSimpleName();

	/**
	 * Root of the tree; its children are the catalog's top-level entries.
	 */
	private Category rootCategory = new Category();
	public String productId;
	private String catalogJson;

	private static ProductCatalog instance = new ProductCatalog();

	public static ProductCatalog getInstance() {
		return instance;
	}

	private Category findCategory(String modelId, Category category, boolean isIcon) {
		if (null == modelId || null == category) {
			return null;
		}

		if (modelId.equals(category.getModelId())) {
			return category;
		}

		if (!category.hasChildren()) {
			// An empty tree means no catalog is loaded, so a download for the current product is
			// requested and this lookup fails for now.
			DeviceDataManager.downloadCatalog(productId);
			return null;
		}

		Category child = category.getChildByCode(modelId, category);
		// With isIcon set, a match whose parent has a name resolves to that parent, so the
		// parent's icon is used; a match under an unnamed parent stays itself.
		if (child != null && child.getParent() != null && isIcon) {
			if (null == child.getParent().getName()) {
				return child;
			} else {
				return child.getParent();
			}
		} else {
			return child;
		}
	}

	/**
	 * Builds the tree depth first: each entry becomes a child of parent in array order, then its
	 * own "children" array is parsed beneath it. Fields missing from an entry become empty strings
	 * through optString.
	 */
	private void parseCategories(JSONArray categories, Category parent) throws JSONException {
		if (null == categories) {
			return;
		}

		for (int i = 0; i < categories.length(); i++) {
			JSONObject jobj = categories.getJSONObject(i);
			Category child = new Category();

			child.setModelId(jobj.optString("modelId"));
			child.setType(jobj.optString("addType"));
			child.setFirm(jobj.optString("firm"));
			child.setProduct(jobj.optString("product"));
			child.setModel(jobj.optString("model"));
			child.setDesc(jobj.optString("desc"));
			child.setIcon(jobj.optString("icon"));
			child.setName(jobj.optString("name"));
			child.setAttrs(jobj.optJSONArray("attrs"));
			child.setParent(parent);

			if (!parent.hasChildren()) {
				parent.setChildren(new ArrayList<Category>());
			}

			parent.addChild(child);

			if (jobj.has("children")) {
				parseCategories(jobj.getJSONArray("children"), child);
			}
		}
	}

	private void loadCatalog() {
		if (rootCategory.hasChildren()) {
			// Clearing the old children first keeps a reload from appending a second copy of every
			// entry.
			rootCategory.setChildren(null);
		}

		if (productId == null) {
			productId = Constant.defaultProductId;
		}

		LogUtil.info(TAG, "tid= " + productId + " , current = " + Constant.defaultProductId);

		String jsonPath = "products" + File.separator + productId;
		String fileName = productId + ".json";
		boolean isExist = FileUtils.isFileExist(jsonPath, fileName);
		if (isExist) {
			catalogJson = FileUtils.readFile(jsonPath, fileName);
			if (catalogJson != null) {
				try {
					// The top-level entries sit at data[0].children; a parse error is only logged,
					// so any entries read before it stay in the tree.
					JSONObject jobj = new JSONObject(catalogJson);
					// 获取总目录
					JSONArray categoryArray = jobj
							.getJSONArray("data")
							.getJSONObject(0).getJSONArray("children");
					// 解析总目录
					parseCategories(categoryArray, rootCategory);
				} catch (JSONException e) {
					LogUtil.error(TAG, e.getMessage());
				}
			}
		} else {
			// catalogJson stays null when the file is missing, which makes catalogContains report
			// false for every model.
			catalogJson = null;
			LogUtil.error(TAG, "Product catalog file not exist.");
		}
	}

	public Bitmap getProductImage(String modelId, boolean isIcon) {
		Category category = findCategory(modelId, rootCategory, isIcon);
		if (null == category)
			return null;

		String iconPath = "products" + File.separator + productId + File.separator + "images";
		String iconName = category.getIcon();

		return FileUtils.getBitmap(iconPath, iconName);
	}

	public Drawable getProductIcon(String modelId, boolean isIcon) {
		Category category = findCategory(modelId, rootCategory, isIcon);
		if (null == category)
			return null;

		String iconPath = "products" + File.separator + productId + File.separator + "images";
		String iconName = category.getIcon();

		return FileUtils.getDrawable(iconPath, iconName);
	}

	public boolean isKnownModel(String modelId) {
		// Checks the loaded catalog by code first, then by model, and the model lookup can trigger
		// a load.
		if (catalogContains(modelId)) {
			return true;
		}
		Category category = findByModel(modelId);
		return null != category;
	}

	public boolean catalogContains(String modelId) {
		// Never loads the catalog, so it answers false until something else has loaded it.
		return catalogJson != null && rootCategory.getChildByCode(modelId, rootCategory) != null;
	}

	public void setProductId(String productId) {
		this.productId = productId;
		// loadCatalog runs first, so an existing JSON is read even when the zip is missing and a
		// download gets requested.
		loadCatalog();

		// 压缩包不存在时下载
		boolean isExist = FileUtils.isFileExist("", getZipFileName());
		if (!isExist) {
			DeviceDataManager.downloadCatalog(this.productId);
		}
	}

	public String getProductId() {
		return productId;
	}

	public Category findByCode(String modelCode) {
		if (!rootCategory.hasChildren()) {
			// 加载全部目录
			loadCatalog();
		}

		return rootCategory.getChildByCode(modelCode, rootCategory);
	}

	public String getCategoryKey(String modelCode) {
		String key = null;
		Category category = rootCategory.getChildByCode(modelCode, rootCategory);
		if (null != category) {
			// Joins four fields with no separator: type "1", firm "02", product "3" and model "4"
			// give "10234". Unlike findByCode, this never loads the catalog.
			key = category.getType() + category.getFirm() + category.getProduct() + category.getModel();
		}
		return key;
	}

	public Category findByModel(String model) {
		// 如果没有加载目录，先加载目录文件
		if (!rootCategory.hasChildren()) {
			loadCatalog();
		}

		return rootCategory.getChildByModel(model, rootCategory);
	}

	public List<Category> getAllCategories() {
		if (!rootCategory.hasChildren()) {
			// Returns null rather than an empty list when no catalog is loaded.
			return null;
		}
		return rootCategory.getAllChild(rootCategory);
	}

	private String getZipFileName() {
		return productId + ".zip";
	}

	private boolean isZipExtracted() {
		// 判断压缩包是否已完整解压
		boolean reExtract = false;
		String unZipPath = "products" + File.separator + productId;
		String zipName = getZipFileName();
		String jsonName = productId + ".json";
		// A missing zip counts as not extracted.
		File file = new File(Constant.cloudWindowDir + File.separator + zipName);
		if (!file.exists()) {
			return false;
		}

		ZipFile zip = null;
		try {
			zip = new ZipFile(file);
			// 压缩包中文件个数
			long count = zip.size();
			// 解压文件夹中文件的个数
			long totalSize = FileUtils.countFiles(new File(Constant.cloudWindowDir + File.separator + unZipPath), true);
			// 解压完成，但有json文件丢失，也需要重新解压缩
			File json = new File(Constant.cloudWindowDir + File.separator + unZipPath + File.separator + jsonName);
			// 解压缩内的文件如果已经有遗漏，则需要重新进行解压缩
			if (count > totalSize || !json.exists()) {
				// For example, a zip with 12 entries against 10 files on disk forces a new
				// extraction.
				reExtract = true;
			}
		} catch (ZipException e) {
			// zip包已经损坏，或不是zip格式文件
			LogUtil.error(TAG, "zip文件已损坏，或不是zip文件");
			reExtract = true;
		} catch (IOException e) {
			LogUtil.error(TAG, "读取zip文件出错");
			reExtract = true;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (reExtract) {
			LogUtil.error(TAG, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
			return false;
		} else {
			return true;
		}
	}

	public boolean extractProductZip() {
		// Returns true only when an extraction ran now and succeeded; an already extracted zip and
		// a failed unzip both give false.
		boolean res = false;

		// 判断压缩包是否已经解压缩加载过
		if (!isZipExtracted()) {
			String unZipPath = Constant.cloudWindowDir + File.separator + "products" + File.separator + productId;
			String zipName = getZipFileName();
			String zipPath = Constant.cloudWindowDir + File.separator + zipName;
			try {
				// Unzips over the existing folder without deleting it first, unlike
				// reextractProducts.
				ZipUtil.unzip(zipPath, unZipPath);
				res = true;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
		}

		return res;
	}

	public void reextractProducts() {
		String unZipPath = "products" + File.separator + productId;
		String zipName = getZipFileName();
		File file = new File(Constant.cloudWindowDir + File.separator + zipName);

		// 删除解压缩包内的旧文档
		File unzipFiles = new File(Constant.cloudWindowDir + File.separator + unZipPath);
		if (unzipFiles.exists()) {
			// Old files are removed before unzipping so that none left from an earlier zip remain.
			FileUtils.deleteDir(Constant.cloudWindowDir + File.separator + unZipPath);
		}

		// When the zip is missing, the folder is still deleted but the catalog is not reloaded, so
		// the tree keeps its previous entries.
		if (file.exists()) {
			try {
				ZipUtil.unzip(Constant.cloudWindowDir + File.separator + zipName,
						Constant.cloudWindowDir + File.separator + unZipPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 重新加载目录文档
			loadCatalog();
		}
	}
}
