/*
 * Keeps a queue of QueueModel entries persisted as one Gson JSON array under the IP_QUEUE key of
 * SharedStorage. Every add or remove reads the whole stored array, changes it and writes the whole
 * array back, so storage is the source of truth. The models field mirrors the last state written
 * through this singleton, and getAllElementsInQueue returns that mirror rather than re-reading
 * storage.
 */
package air.Novinarnica.ip_queue;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.dalmeria.studio.data.SharedStorage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class QueueHelper {

    /**
     * Created eagerly when the class loads; getInstance never builds another.
     */
    private static volatile QueueHelper mQueueHelper = new QueueHelper();

    public Queue<QueueModel> models = new LinkedList<>();

    public static QueueHelper getInstance() {
        return mQueueHelper;
    }

    public void addElementToQueue(Context c, QueueModel model, SharedStorage prefs) {

        // Storage is re-read on each add; e.g. stored [A, B] plus C writes [A, B, C].
        List<QueueModel> modelList = getElementsFromQueue(c,prefs);
        if(modelList != null && modelList.size() > 0) {
            // A fresh list replaces the old one, so a queue obtained earlier from
            // getAllElementsInQueue does not see this addition.
            models = new LinkedList<>();
            models.addAll(modelList);
            models.add(model);
            prefs.put(c, IP_QUEUE,new Gson().toJson(models));
            Log.d("ADD ELEMENT",""+new Gson().toJson(models));
        } else {
            models = new LinkedList<>();
            models.add(model);
            prefs.put(c, IP_QUEUE,new Gson().toJson(models));
            Log.d("ADD ELEMENT",""+new Gson().toJson(models));
        }
    }

    public List<QueueModel> getElementsFromQueue(Context c, SharedStorage storage) {
        String sharedStorageList = storage.getString(c, IP_QUEUE, null);
        // Both a missing and an empty value give null, not an empty list, so callers must test for
        // null.
        if(sharedStorageList == null || sharedStorageList.equalsIgnoreCase("")) {
            return null;
        }
        QueueModel[] modelList = new Gson().fromJson(sharedStorageList,QueueModel[].class);
        // Arrays.asList returns a fixed-size list; add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(modelList);
    }

    public void deleteAllElementsFromQueue(Context c,SharedStorage storage) {
        storage.put(c,IP_QUEUE,(String) null);
        // getAllElementsInQueue returns null until addElementToQueue assigns a new list.
        models = null;
    }

    public void removeElementFromSharedPreferences(Context c, String elementId, SharedStorage prefs) {
        List<QueueModel> modelList = Arrays.asList(new Gson().fromJson(prefs.getString(c,IP_QUEUE,null),QueueModel[].class));
        // Unlike addElementToQueue, this refills the existing list object, so earlier references
        // see the result.
        models.clear();
        models.addAll(modelList);
        // Every element with this id is removed, wherever it is in the queue.
        Iterator<QueueModel> iterator = models.iterator();
        while (iterator.hasNext()) {
            // Ids match ignoring case, so "ab" removes entries with id "AB".
            if (iterator.next().getId().equalsIgnoreCase(elementId)) {
                iterator.remove();
            }
        }
        prefs.put(c, IP_QUEUE,new Gson().toJson(models));
        Log.d("SharedPreferencesValue",""+new Gson().toJson(models));
    }

    public void removeElementFromPreferences(Context c, QueueModel queueModel, SharedStorage prefs) {
        List<QueueModel> modelList = Arrays.asList(new Gson().fromJson(prefs.getString(c,IP_QUEUE,null),QueueModel[].class));
        models.clear();
        models.addAll(modelList);
        // only the head of the queue is checked
        Iterator<QueueModel> iterator = models.iterator();
        // With stored [A, B], passing B leaves both entries, since B is not at the head; passing A
        // leaves [B].
        if(iterator.hasNext()) {
            QueueModel qm = iterator.next();
            if(qm.getId().equalsIgnoreCase(queueModel.getId())) {
                models.remove(qm);
            }
        }
        prefs.put(c, IP_QUEUE,new Gson().toJson(models));
        Log.d("SharedPreferencesValue",""+new Gson().toJson(models));
    }

    public Queue<QueueModel> getAllElementsInQueue() {
        return models;
    }

    public static final String IP_QUEUE = "IP_QUEUE";
}
