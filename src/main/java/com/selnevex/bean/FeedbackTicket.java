/*
 * Plain data holder for one ticket field record, with twenty-two private fields, each read or
 * replaced by its own getter and setter. Field and accessor names keep their underscores, so
 * created_at is reached through getCreated_at and setCreated_at, and boolean properties use a get
 * prefix rather than is. Nothing here parses, validates or copies values, so whatever a caller or
 * mapper stores is returned exactly as stored.
 */
package com.selnevex.bean;

import java.util.List;

public class FeedbackTicket {

    /**
     * Every boolean field starts false and every String field starts null until its setter runs.
     */
    private boolean active;
    private boolean collapsed_for_agents;
    /**
     * The timestamp is kept as raw text, as is updated_at, so a caller that needs to order or
     * compare times must parse them itself.
     */
    private String created_at;
    /**
     * Null until setCustom_field_options is called, so callers that iterate it must handle the
     * unset case.
     */
    private List<CustomFieldOptions> custom_field_options;
    private String description;
    private boolean editable_in_portal;
    /**
     * A primitive int, so an id that was never set reads as 0 rather than null; position behaves
     * the same way.
     */
    private int id;
    private int position;
    /**
     * Stored independently of description, and the raw title fields are likewise independent of
     * title, so setting one never updates the other.
     */
    private String raw_description;
    private String raw_title;
    private String raw_title_in_portal;
    /**
     * Holds the pattern as text only, and nothing in this class compiles or applies it.
     */
    private String regexp_for_validation;
    private boolean removable;
    private boolean required;
    private boolean required_in_portal;
    private String tag;
    private String title;
    private String title_in_portal;
    private String type;
    private String updated_at;
    private String url;
    private boolean visible_in_portal;

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getCollapsed_for_agents() {
        return collapsed_for_agents;
    }

    public void setCollapsed_for_agents(boolean collapsed_for_agents) {
        this.collapsed_for_agents = collapsed_for_agents;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public List<CustomFieldOptions> getCustom_field_options() {
        // Returns the stored list itself, so a caller that modifies it changes this object's state
        // as well.
        return custom_field_options;
    }

    public void setCustom_field_options(List<CustomFieldOptions> custom_field_options) {
        this.custom_field_options = custom_field_options;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getEditable_in_portal() {
        return editable_in_portal;
    }

    public void setEditable_in_portal(boolean editable_in_portal) {
        this.editable_in_portal = editable_in_portal;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getRaw_description() {
        return raw_description;
    }

    public void setRaw_description(String raw_description) {
        this.raw_description = raw_description;
    }

    public String getRaw_title() {
        return raw_title;
    }

    public void setRaw_title(String raw_title) {
        this.raw_title = raw_title;
    }

    public String getRaw_title_in_portal() {
        return raw_title_in_portal;
    }

    public void setRaw_title_in_portal(String raw_title_in_portal) {
        this.raw_title_in_portal = raw_title_in_portal;
    }

    public String getRegexp_for_validation() {
        return regexp_for_validation;
    }

    public void setRegexp_for_validation(String regexp_for_validation) {
        this.regexp_for_validation = regexp_for_validation;
    }

    public boolean getRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getRequired_in_portal() {
        return required_in_portal;
    }

    public void setRequired_in_portal(boolean required_in_portal) {
        this.required_in_portal = required_in_portal;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle_in_portal() {
        return title_in_portal;
    }

    public void setTitle_in_portal(String title_in_portal) {
        this.title_in_portal = title_in_portal;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getVisible_in_portal() {
        return visible_in_portal;
    }

    public void setVisible_in_portal(boolean visible_in_portal) {
        this.visible_in_portal = visible_in_portal;
    }
}
