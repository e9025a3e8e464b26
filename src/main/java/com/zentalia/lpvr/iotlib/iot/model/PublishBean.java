/*
 * Models an outgoing state tree. A state object holds a desired string and a reported object, and
 * the reported object holds origin, result and simple card strings plus a result object carrying a
 * contact list. The state, reported and result object fields start as fresh instances, so on a new
 * PublishBean a chain such as getState().getReported().getResultObj().setContactList(list) needs
 * no null checks. Only the leaf strings and the contact list start as null.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.utils.NotProguard;

import java.util.List;

@NotProguard
public class PublishBean {

    private StateBean state = new StateBean();

    public StateBean getState() {
        return state;
    }

    /**
     * Passing null here, or to setReported or setResultObj below, removes the eager instance, and
     * later getter chains through that level then throw NullPointerException.
     */
    public void setState(StateBean state) {
        this.state = state;
    }

    @NotProguard
    public static class StateBean {
        /**
         * A plain string here, unlike the desired field of SubscribeTopicBean's StateBean, which
         * is a structured object; the two StateBean classes share a simple name but are different
         * types.
         */
        private String desired;
        private ReportedBean reported = new ReportedBean();

        public String getDesired() {
            return desired;
        }

        public ReportedBean getReported() {
            return reported;
        }

        public void setDesired(String desired) {
            this.desired = desired;
        }

        public void setReported(ReportedBean reported) {
            this.reported = reported;
        }

        @NotProguard
        public static class ReportedBean {
            private String origin;
            private String result;
            private String simpleCard;
            private ResultObjBean resultObj = new ResultObjBean();

            public String getOrigin() {
                return origin;
            }

            public String getResult() {
                return result;
            }

            public ResultObjBean getResultObj() {
                return resultObj;
            }

            public String getSimpleCard() {
                return simpleCard;
            }

            public void setOrigin(String origin) {
                this.origin = origin;
            }

            public void setResult(String result) {
                this.result = result;
            }

            public void setResultObj(ResultObjBean resultObj) {
                this.resultObj = resultObj;
            }

            public void setSimpleCard(String simpleCard) {
                this.simpleCard = simpleCard;
            }

            @NotProguard
            public static class ResultObjBean {
                private List<ContactBean> contactList;

                public List<ContactBean> getContactList() {
                    return contactList;
                }

                public void setContactList(List<ContactBean> contactList) {
                    this.contactList = contactList;
                }
            }
        }
    }
}
