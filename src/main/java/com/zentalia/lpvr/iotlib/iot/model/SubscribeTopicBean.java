/*
 * Models a received state message as two parallel trees under one root. state.desired carries the
 * actual values as strings, while metadata.desired mirrors the same eleven keys, and the same six
 * per-place keys, with small beans that each hold only an int timestamp. A value and its timestamp
 * are read through the same-named key in both trees, for example
 * getState().getDesired().getNavigateValue() and
 * getMetadata().getDesired().getNavigateValue().getTimestamp(). Nothing is initialized, so every
 * object field starts null and every int starts at 0. All accessors store and return references
 * unchanged.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.utils.NotProguard;

import java.util.List;

@NotProguard
public class SubscribeTopicBean {

    /**
     * Null until set, so getMetadata() on a new instance returns null and any chain into it needs
     * a null check first.
     */
    private MetadataBean metadata;
    /**
     * Null until set; holds the value tree whose key names match those under metadata, reached
     * through getState().getDesired().
     */
    private StateBean state;
    /**
     * A Java int, so it holds only -2,147,483,648 to 2,147,483,647, and a larger number cannot be
     * stored here. An unset value reads as 0, which can't be told apart from a real 0.
     */
    private int timestamp;
    /**
     * Also 0 until set; nothing in this class compares or increments it, so any ordering by
     * version is left to callers.
     */
    private int version;

    public MetadataBean getMetadata() {
        return metadata;
    }

    public StateBean getState() {
        return state;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getVersion() {
        return version;
    }

    public void setMetadata(MetadataBean metadata) {
        this.metadata = metadata;
    }

    public void setState(StateBean state) {
        this.state = state;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Holds the timestamp side of the message; its one field, desired, lines up key for key with
     * StateBean.DesiredBean.
     */
    @NotProguard
    public static class MetadataBean {
        /**
         * Can stay null while the value tree under state is filled, since the two branches are set
         * independently.
         */
        private DesiredBeanX desired;

        public DesiredBeanX getDesired() {
            return desired;
        }

        public void setDesired(DesiredBeanX desired) {
            this.desired = desired;
        }

        @NotProguard
        public static class DesiredBeanX {
            private CallActionBean callAction;
            private ContactNameBean contactName;
            private ContactPhoneNumberBean contactPhoneNumber;
            private ItemTypeBean itemType;
            private NavigateTypeBean navigateType;
            private NavigateValueBean navigateValue;
            private OrdinalNumberBean ordinalNumber;
            private OriginBean origin;
            private PageTokenBean pageToken;
            /**
             * Nothing ties this list to StateBean.DesiredBean's placeList. Lengths and order are
             * not checked, and either list may be null or empty on its own.
             */
            private List<PlaceListBeanX> placeList;
            private SimpleCardBean simpleCard;

            public CallActionBean getCallAction() {
                return callAction;
            }

            public ContactNameBean getContactName() {
                return contactName;
            }

            public ContactPhoneNumberBean getContactPhoneNumber() {
                return contactPhoneNumber;
            }

            public ItemTypeBean getItemType() {
                return itemType;
            }

            public NavigateTypeBean getNavigateType() {
                return navigateType;
            }

            public NavigateValueBean getNavigateValue() {
                return navigateValue;
            }

            public OrdinalNumberBean getOrdinalNumber() {
                return ordinalNumber;
            }

            public OriginBean getOrigin() {
                return origin;
            }

            public PageTokenBean getPageToken() {
                return pageToken;
            }

            public List<PlaceListBeanX> getPlaceList() {
                return placeList;
            }

            public SimpleCardBean getSimpleCard() {
                return simpleCard;
            }

            public void setCallAction(CallActionBean callAction) {
                this.callAction = callAction;
            }

            public void setContactName(ContactNameBean contactName) {
                this.contactName = contactName;
            }

            public void setContactPhoneNumber(ContactPhoneNumberBean contactPhoneNumber) {
                this.contactPhoneNumber = contactPhoneNumber;
            }

            public void setItemType(ItemTypeBean itemType) {
                this.itemType = itemType;
            }

            public void setNavigateType(NavigateTypeBean navigateType) {
                this.navigateType = navigateType;
            }

            public void setNavigateValue(NavigateValueBean navigateValue) {
                this.navigateValue = navigateValue;
            }

            public void setOrdinalNumber(OrdinalNumberBean ordinalNumber) {
                this.ordinalNumber = ordinalNumber;
            }

            public void setOrigin(OriginBean origin) {
                this.origin = origin;
            }

            public void setPageToken(PageTokenBean pageToken) {
                this.pageToken = pageToken;
            }

            public void setPlaceList(List<PlaceListBeanX> placeList) {
                this.placeList = placeList;
            }

            public void setSimpleCard(SimpleCardBean simpleCard) {
                this.simpleCard = simpleCard;
            }

            /**
             * First of ten structurally identical wrappers, one per scalar key of DesiredBeanX,
             * each holding only an int timestamp. They are separate classes with no shared
             * supertype, so code cannot treat them uniformly, and a change to one does not carry
             * over to the others.
             */
            @NotProguard
            public static class CallActionBean {
                /**
                 * Reads 0 both when unset and when 0 was set; a wrapper that is missing altogether
                 * shows up as a null field in DesiredBeanX instead.
                 */
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for the contactName string in StateBean.DesiredBean; same shape as
             * CallActionBean.
             */
            @NotProguard
            public static class ContactNameBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for contactPhoneNumber; the phone number text itself lives only in the
             * state branch.
             */
            @NotProguard
            public static class ContactPhoneNumberBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for itemType; holds one int and no value.
             */
            @NotProguard
            public static class ItemTypeBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for navigateType, paired with the navigateType string by name only.
             */
            @NotProguard
            public static class NavigateTypeBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for navigateValue, the same string value that NovemberBean carries
             * alongside a place list.
             */
            @NotProguard
            public static class NavigateValueBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for ordinalNumber; same single-int shape as its siblings.
             */
            @NotProguard
            public static class OrdinalNumberBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for origin. PublishBean's reported section also has an origin string, but
             * nothing here links the two.
             */
            @NotProguard
            public static class OriginBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp for pageToken; the token text itself is in StateBean.DesiredBean.
             */
            @NotProguard
            public static class PageTokenBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Last of the ten scalar wrappers: the timestamp for simpleCard, a key that also
             * appears as a string in PublishBean's reported section.
             */
            @NotProguard
            public static class SimpleCardBean {
                private int timestamp;

                public int getTimestamp() {
                    return timestamp;
                }

                public void setTimestamp(int timestamp) {
                    this.timestamp = timestamp;
                }
            }

            /**
             * Timestamp counterpart of one StateBean.DesiredBean.PlaceListBean: the same six keys,
             * each wrapped in its own timestamp bean instead of held as a string.
             */
            @NotProguard
            public static class PlaceListBeanX {
                /**
                 * Each of these six fields is null until set, so an entry may have some timestamps
                 * present and others missing.
                 */
                private DistanceBean distance;
                private DurationBean duration;
                private PlaceAddressBean placeAddress;
                private PlaceIdBean placeId;
                private PlaceLocationBean placeLocation;
                private PlaceNameBean placeName;

                public DistanceBean getDistance() {
                    return distance;
                }

                public DurationBean getDuration() {
                    return duration;
                }

                public PlaceAddressBean getPlaceAddress() {
                    return placeAddress;
                }

                public PlaceIdBean getPlaceId() {
                    return placeId;
                }

                public PlaceLocationBean getPlaceLocation() {
                    return placeLocation;
                }

                public PlaceNameBean getPlaceName() {
                    return placeName;
                }

                public void setDistance(DistanceBean distance) {
                    this.distance = distance;
                }

                public void setDuration(DurationBean duration) {
                    this.duration = duration;
                }

                public void setPlaceAddress(PlaceAddressBean placeAddress) {
                    this.placeAddress = placeAddress;
                }

                public void setPlaceId(PlaceIdBean placeId) {
                    this.placeId = placeId;
                }

                public void setPlaceLocation(PlaceLocationBean placeLocation) {
                    this.placeLocation = placeLocation;
                }

                public void setPlaceName(PlaceNameBean placeName) {
                    this.placeName = placeName;
                }

                /**
                 * Same single-int shape as the top-level wrappers, but a distinct class nested
                 * here. A DistanceBean cannot be passed where a CallActionBean or any other
                 * wrapper is expected.
                 */
                @NotProguard
                public static class DistanceBean {
                    private int timestamp;

                    public int getTimestamp() {
                        return timestamp;
                    }

                    public void setTimestamp(int timestamp) {
                        this.timestamp = timestamp;
                    }
                }

                /**
                 * Timestamp for a place's duration string.
                 */
                @NotProguard
                public static class DurationBean {
                    private int timestamp;

                    public int getTimestamp() {
                        return timestamp;
                    }

                    public void setTimestamp(int timestamp) {
                        this.timestamp = timestamp;
                    }
                }

                /**
                 * Timestamp for a place's placeAddress string.
                 */
                @NotProguard
                public static class PlaceAddressBean {
                    private int timestamp;

                    public int getTimestamp() {
                        return timestamp;
                    }

                    public void setTimestamp(int timestamp) {
                        this.timestamp = timestamp;
                    }
                }

                /**
                 * Timestamp for a place's placeId string.
                 */
                @NotProguard
                public static class PlaceIdBean {
                    private int timestamp;

                    public int getTimestamp() {
                        return timestamp;
                    }

                    public void setTimestamp(int timestamp) {
                        this.timestamp = timestamp;
                    }
                }

                /**
                 * Timestamp for a place's placeLocation string.
                 */
                @NotProguard
                public static class PlaceLocationBean {
                    private int timestamp;

                    public int getTimestamp() {
                        return timestamp;
                    }

                    public void setTimestamp(int timestamp) {
                        this.timestamp = timestamp;
                    }
                }

                /**
                 * Last of the six per-place wrappers. Its key list is kept in step with
                 * PlaceListBean's only by matching names, not by any shared type.
                 */
                @NotProguard
                public static class PlaceNameBean {
                    private int timestamp;

                    public int getTimestamp() {
                        return timestamp;
                    }

                    public void setTimestamp(int timestamp) {
                        this.timestamp = timestamp;
                    }
                }
            }
        }
    }

    /**
     * Holds the value side of the message. It is a different class from PublishBean.StateBean,
     * whose desired is a plain string rather than this structured object.
     */
    @NotProguard
    public static class StateBean {
        /**
         * Null until set, so getState().getDesired().getNavigateValue() throws
         * NullPointerException when either level is missing.
         */
        private DesiredBean desired;

        public DesiredBean getDesired() {
            return desired;
        }

        public void setDesired(DesiredBean desired) {
            this.desired = desired;
        }

        @NotProguard
        public static class DesiredBean {
            private String callAction;
            private String contactName;
            private String contactPhoneNumber;
            private String itemType;
            private String navigateType;
            private String navigateValue;
            private String ordinalNumber;
            private String origin;
            private String pageToken;
            /**
             * The element type is the PlaceListBean nested just below. NovemberBean takes lists of
             * this same type, so a list read here can be handed to it directly.
             */
            private List<PlaceListBean> placeList;
            private String simpleCard;

            public String getCallAction() {
                return callAction;
            }

            public String getContactName() {
                return contactName;
            }

            public String getContactPhoneNumber() {
                return contactPhoneNumber;
            }

            public String getItemType() {
                return itemType;
            }

            public String getNavigateType() {
                return navigateType;
            }

            public String getNavigateValue() {
                return navigateValue;
            }

            public String getOrdinalNumber() {
                return ordinalNumber;
            }

            public String getOrigin() {
                return origin;
            }

            public String getPageToken() {
                return pageToken;
            }

            public List<PlaceListBean> getPlaceList() {
                return placeList;
            }

            public String getSimpleCard() {
                return simpleCard;
            }

            public void setCallAction(String callAction) {
                this.callAction = callAction;
            }

            public void setContactName(String contactName) {
                this.contactName = contactName;
            }

            public void setContactPhoneNumber(String contactPhoneNumber) {
                this.contactPhoneNumber = contactPhoneNumber;
            }

            public void setItemType(String itemType) {
                this.itemType = itemType;
            }

            public void setNavigateType(String navigateType) {
                this.navigateType = navigateType;
            }

            public void setNavigateValue(String navigateValue) {
                this.navigateValue = navigateValue;
            }

            public void setOrdinalNumber(String ordinalNumber) {
                this.ordinalNumber = ordinalNumber;
            }

            public void setOrigin(String origin) {
                this.origin = origin;
            }

            public void setPageToken(String pageToken) {
                this.pageToken = pageToken;
            }

            public void setPlaceList(List<PlaceListBean> placeList) {
                this.placeList = placeList;
            }

            public void setSimpleCard(String simpleCard) {
                this.simpleCard = simpleCard;
            }

            /**
             * One place entry with all six fields as strings. No parsing happens here, so
             * distance, duration and the rest keep whatever format the incoming text had.
             */
            @NotProguard
            public static class PlaceListBean {
                private String distance;
                private String duration;
                private String placeAddress;
                private String placeId;
                /**
                 * A single string; this class does not parse or split any structure inside it.
                 */
                private String placeLocation;
                private String placeName;

                public String getDistance() {
                    return distance;
                }

                public String getDuration() {
                    return duration;
                }

                public String getPlaceAddress() {
                    return placeAddress;
                }

                public String getPlaceId() {
                    return placeId;
                }

                public String getPlaceLocation() {
                    return placeLocation;
                }

                public String getPlaceName() {
                    return placeName;
                }

                public void setDistance(String distance) {
                    this.distance = distance;
                }

                public void setDuration(String duration) {
                    this.duration = duration;
                }

                public void setPlaceAddress(String placeAddress) {
                    this.placeAddress = placeAddress;
                }

                public void setPlaceId(String placeId) {
                    this.placeId = placeId;
                }

                public void setPlaceLocation(String placeLocation) {
                    this.placeLocation = placeLocation;
                }

                public void setPlaceName(String placeName) {
                    this.placeName = placeName;
                }
            }
        }
    }
}
