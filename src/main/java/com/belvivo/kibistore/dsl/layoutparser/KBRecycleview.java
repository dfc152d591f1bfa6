/*
 * Builds a RecyclerView from layout attributes and fills it from a list held in the current
 * activity's VM. setProps picks the orientation, looks up the list named by the "data"
 * placeholder, and hands it, together with the "items" templates, to MyAdapter. Each row's
 * "itemType" selects the template used to build its views. On bind, the observer bindings recorded
 * while a row was built are moved onto values inside that row's data, and boundPanels tracks each
 * view's current value so a recycled view is unbound first.
 */
package com.belvivo.kibistore.dsl.layoutparser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.log.PlaceholderUtil;
import app.view.ObserverBinding;
import app.view.PageLayout;
import app.view.ViewComponent;

import com.belvivo.kibistore.KibiApplication;
import com.belvivo.kibistore.aty.BaseActivity;

import json.Attributes;
import json.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsvalue.PathLookup;
import jsvalue.IntegerValue;
import jsvalue.JsonReader;

public class KBRecycleview extends ViewComponent {


    public KBRecycleview(Context context, PageLayout viewBuilder) {
        super(context, viewBuilder);

    }

    @Override
    public void setProps(Attributes props, ViewGroup parent, boolean mount,int viewIndex) {
        super.setProps(props, parent,  mount,viewIndex);
        Attributes att = props.getObject("att");
        Attributes event = props.getObject("event");
        // style stays null when props has no "style" key, and is passed to applyBackground that
        // way.
        Attributes style = null;
        if (props.containsKey("style"))
            style =props.getObject("style");

        view = new RecyclerView(context);
        view.setId(position);
        // Vertical is the default; only the exact string "horizontal" switches it.
        int orientattion = RecyclerView.VERTICAL;
        if ("horizontal".equals(att.getString("orientation"))) {
            orientattion = RecyclerView.HORIZONTAL;
        }
        JsonArray items = att.getArray("items");
        String data = att.getString("data");

        BaseActivity activity = KibiApplication.appState.currentActivity;
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, orientattion, false);
        ((RecyclerView) view).setLayoutManager(layoutManager);
        // The "data" attribute names the list through a placeholder. The extracted name is looked
        // up as a global value in the activity's VM, and its reader becomes the adapter's data.
        String itemList = PlaceholderUtil.extractPlaceholder(data);
        JsonReader ds = activity.vm.getGlobalValue(itemList).getReader();
        MyAdapter adapter = new MyAdapter(pageKey, context, pageState, ds, items);
        ((RecyclerView) view).setAdapter(adapter);

        // These helpers work on the RecyclerView created above, so view must be assigned before
        // they run.
        applyLayout(props,parent, view);
        applyBackground(style, view);
        applyStyle(att, view);
        bindClickListeners(event, view);
        addChildViews(props, mount,viewIndex);

    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        public PageLayout viewBuilder;
        public JsonReader itemList;
        public JsonArray bindings;
        public Context context;
        public String pageName;

        /**
         * Maps each bound view to the IntegerValue it currently observes, so the next bind of a
         * recycled holder can detach the observer from the previous row's value.
         */
        public Map boundPanels = new HashMap();

        public MyAdapter(String pageName,Context context, PageLayout viewBuilder, JsonReader itemList, JsonArray bindings) {
            this.context = context;
            this.viewBuilder = viewBuilder;
            this.itemList = itemList;
            this.bindings = bindings;
            this.pageName=pageName;
        }


        /**
         * In each binding's key, "##" is replaced by the row position, so "rows.##.count" at
         * position 3 becomes "rows.3.count", which is resolved inside itemList. The view's old
         * value is unbound first; the new one, if found, is bound with the view id and the same
         * observer.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            BaseActivity curActivity = KibiApplication.appState.currentActivity;
            itemList.getItem(position).getAttributes();

            for (ObserverBinding binding : holder.observers) {
                Observer observer = binding.observer;

                String key = binding.key;
                key = key.replace("##", "" + position);
                IntegerValue oldC = (IntegerValue) boundPanels.get(binding.view);

                if (oldC != null) {

                    oldC.unbind(binding.view.getId(),observer);

                }
                IntegerValue m = (IntegerValue) PathLookup.find(itemList,key);
                if (m!=null)
                    m.bind(curActivity,binding.view.getId(), observer);
                if (m!=null)
                    boundPanels.put(binding.view, m);

            }

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Attributes itemAttr = bindings.getObject(viewType);
            // Cleared first so viewBuilder.observerBindings holds only this row's bindings. The holder copies
            // them because the builder's list is reused for the next row.
            viewBuilder.clearViews();
            View view = viewBuilder.createView(pageName,context, null, itemAttr,false,0);

            return new MyViewHolder(view,viewBuilder.observerBindings);
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        /**
         * The "itemType" value is the index into the items templates used by onCreateViewHolder,
         * so type 1 builds rows from the second template.
         */
        @Override
        public int getItemViewType(int position) {
            int itemType = itemList.getItem(position).getAttributes().get("itemType").intValue();
            return itemType;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Copy of the bindings recorded while this holder's views were built; onBindViewHolder
             * rewires them for each position the holder shows.
             */
            public List<ObserverBinding> observers;
            public MyViewHolder(View view,List<ObserverBinding> recordedBindingCache) {
                super(view);
                 observers = new ArrayList<>();
                observers.addAll(recordedBindingCache);
            }
        }
    }

}
