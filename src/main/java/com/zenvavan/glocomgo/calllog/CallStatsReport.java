/*
 * Holds a titled list of statistic samples, each made of seven float values fixed at construction.
 * The list starts empty and getSamples hands it out directly, so callers add samples to it in
 * place. The title is read and set through its accessors.
 */
package com.zenvavan.glocomgo.calllog;

import java.util.ArrayList;
import java.util.List;

public class CallStatsReport {

    public static class Sample {

        private float first;
        private float second;
        private float third;
        private float fourth;
        private float fifth;
        private float sixth;
        private float seventh;

        /**
         * The values are positional: the first through seventh fields take the parameters in
         * order, so getFirst returns nb_sample, getFourth returns average and getSeventh returns
         * min20sec.
         */
        public Sample(float nb_sample, float minimum, float maximum, float average, float dev, float lastVal, float min20sec) {
            this.first = nb_sample;
            this.second = minimum;
            this.third = maximum;
            this.fourth = average;
            this.fifth = dev;
            this.sixth = lastVal;
            this.seventh = min20sec;
        }

        public float getSeventh() {
            return seventh;
        }

        public float getFourth() {
            return fourth;
        }

        public float getSecond() {
            return second;
        }

        public float getSixth() {
            return sixth;
        }

        public float getThird() {
            return third;
        }

        public float getFirst() {
            return first;
        }

        public float getFifth() {
            return fifth;
        }
    }

    private List<Sample> samples;
    private String title;

    public CallStatsReport(String title) {

        this.samples = new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
