// Stand-in for the device-cloud SDK's product-catalog node (a category or, as a leaf, a model),
// as ProductCatalog builds it from products/<id>/<id>.json.
package com.ixritec.machtalk.bean.export;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class Category {
    private String modelId, type, firm, product, model, desc, icon, name;
    private Category parent;
    private List<Category> children;
    /** A model's attributes as the catalog lists them (see DeviceAid), or null. */
    private JSONArray attrs;

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public void addChild(Category child) {
        children.add(child);
    }

    /** The node below category (at any depth) whose modelId is code, or null. */
    public Category getChildByCode(String code, Category category) {
        for (Category c : category.getAllChild(category)) {
            if (code != null && code.equals(c.modelId)) {
                return c;
            }
        }
        return null;
    }

    /** The node below category (at any depth) whose model is model, or null. */
    public Category getChildByModel(String model, Category category) {
        for (Category c : category.getAllChild(category)) {
            if (model != null && model.equals(c.model)) {
                return c;
            }
        }
        return null;
    }

    /** Every node below category, depth first. */
    public List<Category> getAllChild(Category category) {
        List<Category> all = new ArrayList<Category>();
        if (category.hasChildren()) {
            for (Category c : category.children) {
                all.add(c);
                all.addAll(c.getAllChild(c));
            }
        }
        return all;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public void setChildren(List<Category> children) {
        this.children = children;
    }

    public JSONArray getAttrs() {
        return attrs;
    }

    public void setAttrs(JSONArray attrs) {
        this.attrs = attrs;
    }
}
