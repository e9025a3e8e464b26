/*
 * Holds a named message with a numeric tid and a parameter block whose string list is nested in
 * ParamBean. toString renders the name, the rendered parameter block and the tid on one line for
 * logging.
 */
package com.selnevex.bean;

import java.util.Iterator;
import java.util.List;

public class LPBTCertTestMqttBean {

    private String name;

    private ParamBean param;

    private int tid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParamBean getParam() {
        return param;
    }

    public void setParam(ParamBean param) {
        this.param = param;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    @Override
    public String toString() {
        // For example, name "x", all ["a"] and tid 3 produce LPBTCertTestMqttBean{name='x',
        // param=ParamBean{all=[a, ]}3}.
        return "LPBTCertTestMqttBean{" +
                "name='" + name + '\'' +
                ", param=" + param.toString() +
                tid +
                '}';
    }

    public static class ParamBean {

        private List<String> all;

        public List<String> getAll() {
            return all;
        }

        public void setAll(List<String> all) {
            this.all = all;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            // A null list prints as empty brackets, the same as an empty list, giving
            // ParamBean{all=[]}.
            if (all != null) {
                Iterator<String> iterator = all.iterator();
                while (iterator.hasNext()) {
                    // Every element, the last one included, is followed by ", ", so ["a","b"]
                    // renders as [a, b, ].
                    builder.append(iterator.next() + ", ");
                }
            }
            builder.append("]");

            return "ParamBean{" +
                    "all=" + builder.toString() +
                    '}';
        }
    }
}
