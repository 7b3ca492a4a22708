/*
 * Coordinates camera masks. It builds the on-screen list from the cached and server catalogs,
 * downloads mask archives and the shared engine model, and tracks which masks are cached,
 * downloading or pending. Each mask download is combined with the model download, so callers see
 * one progress stream. The model stream is a single replayed observable, and its connection is
 * kept in disposable so that cancelLoad and clearAll can stop it. Network and file work runs on
 * the io scheduler and results are observed on the Android main thread.
 */
package com.vk.masks;

import com.vk.api.masks.GetMasksCatalog;
import com.vk.api.masks.MarkMasksAsViewed;
import com.vk.common.cache.CacheManager;
import com.vk.core.network.RxFileDownloader;
import com.vk.core.util.AppContextHolder;
import com.vk.dto.masks.Mask;
import com.vk.dto.masks.MasksCatalogItem;
import com.vk.dto.masks.MasksListItem;
import com.vk.media.camera.CameraRender;
import com.vk.media.camera.CameraUtils;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.observable.ObservableCombineLatest;
import io.reactivex.internal.operators.observable.ObservableConcatMap;
import io.reactivex.internal.util.ErrorMode;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import sova.x.api.masks.MasksGetByIdRequest;
import sova.x.api.masks.MasksGetModel;
import sova.x.api.masks.MaskListResponse;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

/**
 * Загрузчик масок.
 * Хранит в себе основные методы взаимодействия с файлом модели,
 * катологом масок и скачиванием самих масок.
 */
public class MaskManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed manager.
     */
    private static volatile MaskManager instance;

    /**
     * Used by loadModel to turn the server's model response into a download of the engine data.
     */
    private final Function<MasksGetModel.MasksGetModelResponse, ObservableSource<RxFileDownloader.Result>> modelFunction = new ModelDownloadFunction(this);

    /**
     * Puts the locally cached masks into the first section marked recent, or removes that section
     * when nothing is cached. Later recent sections are left untouched.
     */
    private final Function<List<MasksCatalogItem>, ArrayList<MasksCatalogItem>> catalogFilter = new Function<List<MasksCatalogItem>, ArrayList<MasksCatalogItem>>() {
        @Override
        public final ArrayList<MasksCatalogItem> apply(List<MasksCatalogItem> catalog) throws Exception {
            if (catalog.size() == 0 && cache.hasMasks()) {
                return null;
            }
            // With no cached masks, the first recent section is dropped and the rest keep their
            // order, e.g. [recent, faces, animals] becomes [faces, animals].
            if (!cache.hasMasks()) {
                for (Iterator<MasksCatalogItem> iter = catalog.iterator(); iter.hasNext(); ) {
                    MasksCatalogItem item = iter.next();
                    if (item.getSection() != null && item.getSection().isRecent()) {
                        iter.remove();
                        break;
                    }
                }
                return new ArrayList<>(catalog);
            }
            // With cached masks, the server's contents of the recent section are replaced by the
            // cache's masks.
            for (MasksCatalogItem item : catalog) {
                if (item.getSection() != null && item.getSection().isRecent()) {
                    VKList<Mask> masks = cache.getMasks();

                    // The section gets a new list filled from the cache, and its count is set to
                    // match, e.g. 5 cached masks give a count of 5.
                    item.setMasks(new ArrayList<Mask>());
                    item.getMasks().addAll(masks);
                    item.getSection().setCount(item.getMasks().size());
                    break;
                }
            }

            return new ArrayList<>(catalog);
        }
    };

    /**
     * Функция разложения списка категорий в список масок, предназначенный для показа на экране.
     */
    private final Function<List<MasksCatalogItem>, ArrayList<MasksListItem>> flattenFunction = new Function<List<MasksCatalogItem>, ArrayList<MasksListItem>>() {
        @Override
        public final ArrayList<MasksListItem> apply(List<MasksCatalogItem> catalog) throws Exception {
            ArrayList<MasksListItem> list = new ArrayList<>();

            for (int i = 0; i < catalog.size(); i++) {
                final MasksCatalogItem item = catalog.get(i);
                if (item.getMasks() != null) {
                    for (int j = 0; j < item.getMasks().size(); j++) {
                        // Only the first mask of each section carries the section; the others get
                        // null. E.g. a section with A, B and C yields (A, section), (B, null), (C,
                        // null). Sections with null masks add nothing.
                        if (j == 0) {
                            list.add(new MasksListItem(item.getMasks().get(j), item.getSection()));
                        } else {
                            list.add(new MasksListItem(item.getMasks().get(j), null));
                        }
                    }
                }
            }

            return list;
        }
    };

    /**
     * Прогресс загрузки выше 0.95 округляется до завершённого
     */
    static final Function<RxFileDownloader.Result, RxFileDownloader.Result> completeProgress = new Function<RxFileDownloader.Result, RxFileDownloader.Result>() {
        @Override
        public final RxFileDownloader.Result apply(RxFileDownloader.Result progressResult) throws Exception {
            // Only in-progress results are changed: 0.96 becomes 1.0 while 0.95 stays 0.95.
            // Complete and file results pass unchanged.
            if (progressResult.isInProgress() && progressResult.progress > 0.95f)
                return RxFileDownloader.Result.ofProgress(1f);
            return progressResult;
        }
    };

    /**
     * Текущая загружаемая модель
     */
    private Observable<RxFileDownloader.Result> catalogObservable;

    /**
     * Загружаемые маски.
     */
    final HashSet<Mask> downloadingMasks;

    /**
     * Хранилище масок
     */
    final MaskCache cache;

    /**
     * Версия движка камеры
     */
    private int cameraVersion;

    /**
     * Маски, с которыми проверяется совместимость
     */
    private final HashSet<Mask> pendingMasks;

    /**
     * Подписка на загрузку модели
     */
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Double-checked locking. The unlocked check avoids synchronising after creation, and the
     * inner check stops two threads that both saw null from building two managers.
     */
    public static MaskManager getInstance() {
        if (instance == null) {
            synchronized (MaskManager.class) {
                if (instance == null) {
                    instance = new MaskManager();
                }
            }
        }
        return instance;
    }

    private MaskManager() {
        // Camera utilities are initialised with the app context before CameraRender is asked for
        // support and version.
        CameraUtils.init(AppContextHolder.appContext);
        cache = new MaskCache();
        downloadingMasks = new HashSet<>();
        if (CameraRender.isSupported()) {
            cameraVersion = CameraRender.getVersion();
        } else {
            // Without renderer support the camera version is Integer.MAX_VALUE, so isAvailable
            // then depends only on Mask.getSupportedVersion.
            cameraVersion = Integer.MAX_VALUE;
        }
        pendingMasks = new HashSet<>();
    }

    /**
     * Метод для проверки,
     * поддерживается ли какая-либо маска
     * на данном устройстве.
     */
    public static boolean isSupported() {
        return CameraRender.isSupported() && AuthSession.getCurrent().isMasksEnabled();
    }

    /**
     * Метод для проверки, подходит ли какая-либо маска
     * на данном устройстве. Условие - версия движка камеры
     * и поддерживаемая версия не ниже требуемой версии маски.
     */
    public static boolean isAvailable(Mask mask) {
        // E.g. camera version 3 and supported version 4 with a required version of 3 give true. A
        // required version of 4 gives false, because the camera version is lower.
        return getInstance().cameraVersion >= mask.getRequiredVersion() && Mask.getSupportedVersion() >= mask.getRequiredVersion();
    }

    /**
     * Метод для проверки готовности к загрузке той или иной маски.
     * Загрузка невозможна, если:
     * 1) Уже загружается
     * 2) Уже загружено
     */
    public final boolean needsDownload(Mask mask) {
        // The downloading set is filled on subscribe and cleared on error or completion by the
        // hooks MaskDownloadFunction attaches to the download stream.
        return !cache.containsMask(mask) && !downloadingMasks.contains(mask);
    }

    /**
     * Метод для проверки совместимости маски с текущим набором масок. Считается,
     * что маска совместима, если у неё нет зависимости или среди добавленных масок
     * есть хотя бы одна маска с таким же id.
     */
    public final boolean isCompatible(Mask mask) {
        if (!mask.hasDependency()) {
            return true;
        }

        // Masks are matched by getId value, not by object identity, so any pending mask with the
        // same id satisfies the dependency.
        for (Mask stored : pendingMasks) {
            if (mask.getId() == stored.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Добавление маски в набор для проверки совместимости.
     */
    public final void addPending(Mask mask) {
        pendingMasks.add(mask);
    }

    /**
     * Перемещение последней активной маски в начало списка
     */
    public final void evictMask(Mask mask) {
        if (mask != null) {
            cache.moveToTop(mask);
        }
    }

    /**
     * Метод для обновления значения "new" для маски
     */
    public final Observable<Boolean> clearNewBadge(final Mask mask) {
        // A mask that is not marked new needs no request and reports success at once.
        if (!mask.isNew()) {
            return Observable.just(true);
        }

        // The viewed mark is sent on the io scheduler, the catalog update runs on that thread as
        // well, and the Boolean is delivered on the main thread.
        return new MarkMasksAsViewed(mask.getFullId())
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<Boolean, ObservableSource<List<MasksCatalogItem>>>() {
                    @Override
                    public final ObservableSource<List<MasksCatalogItem>> apply(Boolean success) throws Exception {
                        // A failed or null answer sends an empty list down the chain. The later
                        // steps then leave the cache alone and emit false.
                        if (success != null && success) {
                            return CacheManager.INSTANCE.<MasksCatalogItem>get("masks_catalog");
                        }
                        return Observable.just(new ArrayList<MasksCatalogItem>());
                    }
                })
                .doOnNext(new Consumer<List<MasksCatalogItem>>() {
                    @Override
                    public final void accept(List<MasksCatalogItem> items) throws Exception {
                        // Every section is scanned because the same mask id can appear in several
                        // sections; within one section only the first match is cleared. The edited
                        // list is written back so that later getCatalog calls no longer show the
                        // badge.
                        if (items.size() > 0) {
                            for (int i = 0; i < items.size(); i++) {
                                ArrayList<Mask> masks = items.get(i).getMasks();
                                if (masks != null) {
                                    for (int j = 0; j < masks.size(); j++) {
                                        Mask listMask = masks.get(j);
                                        if (listMask.getId() == mask.getId()) {
                                            listMask.setNew(false);
                                            break;
                                        }
                                    }
                                }
                            }

                            CacheManager.INSTANCE.put("masks_catalog", items);
                        }
                    }
                })
                .map(new Function<List<MasksCatalogItem>, Boolean>() {
                    @Override
                    public final Boolean apply(List<MasksCatalogItem> items) throws Exception {
                        // true only when a cached catalog was read and rewritten.
                        return items.size() > 0;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Метод для получения списка всех масок
     */
    public final Observable<ArrayList<MasksListItem>> getCatalog(boolean offline) {
        Observable<ArrayList<MasksListItem>> cacheObs = CacheManager.INSTANCE
                .<MasksCatalogItem>get("masks_catalog")
                .map(new Function<List<MasksCatalogItem>, List<MasksCatalogItem>>() {
                    @Override
                    public final List<MasksCatalogItem> apply(List<MasksCatalogItem> items) throws Exception {
                        // catalogFilter edits section objects through setMasks and setCount, so it
                        // works on per-item copies rather than on the items read from the cache.
                        final ArrayList<MasksCatalogItem> cloned = new ArrayList<>(items.size());

                        for (MasksCatalogItem item : items) {
                            cloned.add(item.copy());
                        }

                        return cloned;
                    }
                })
                .map(catalogFilter)
                .map(flattenFunction)
                .map(new Function<ArrayList<MasksListItem>, ArrayList<MasksListItem>>() {
                    @Override
                    public final ArrayList<MasksListItem> apply(ArrayList<MasksListItem> masks) throws Exception {
                        if (masks == null || masks.size() == 0) {
                            return null;
                        }
                        return masks;
                    }
                });

        // Offline callers get only the cached list, with no server request.
        if (offline) {
            return cacheObs
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        }

        // The raw server catalog is stored under masks_catalog before filtering, and the filtered,
        // flattened list is emitted.
        Observable<ArrayList<MasksListItem>> newObs = new GetMasksCatalog()
                .toObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(new Consumer<List<MasksCatalogItem>>() {
                    @Override
                    public final void accept(List<MasksCatalogItem> items) throws Exception {
                        CacheManager.INSTANCE.put("masks_catalog", items);
                    }
                })
                .map(catalogFilter)
                .map(flattenFunction);

        // Сначала отдаётся кеш (ошибки кеша заменяются пустым потоком), затем данные с сервера
        Observable<ArrayList<MasksListItem>> cacheFallback = cacheObs.onErrorResumeNext((Observable) io.reactivex.plugins.RxJavaPlugins.onAssembly(io.reactivex.internal.operators.observable.ObservableEmpty.INSTANCE));
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(cacheFallback, "source1 is null");
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(newObs, "source2 is null");
        // Concatenates cacheFallback and newObs: the server request is subscribed only after the
        // cache stream completes, so the screen receives the cached list first and the fresh one
        // second. With two sources the array branch is always taken.
        ObservableSource[] sources = {cacheFallback, newObs};
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(sources, "items is null");
        Observable sourcesObs = sources.length == 0 ? io.reactivex.plugins.RxJavaPlugins.onAssembly(io.reactivex.internal.operators.observable.ObservableEmpty.INSTANCE)
                : sources.length == 1 ? Observable.wrap(sources[0]) : io.reactivex.plugins.RxJavaPlugins.onAssembly(new io.reactivex.internal.operators.observable.ObservableFromArray(sources));
        Function identity = io.reactivex.internal.functions.Functions.identity();
        int bufferSize = io.reactivex.Flowable.bufferSize();
        ErrorMode mode = ErrorMode.BOUNDARY;
        return io.reactivex.plugins.RxJavaPlugins.onAssembly(new ObservableConcatMap(sourcesObs, identity, bufferSize, mode))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Метод для получения деталей маски
     */
    public final Observable<Mask> getMaskDetails(final Mask mask) {
        // Only cached masks are looked up; for a null or uncached mask the method returns null
        // instead of a stream, so callers must check for null.
        if (mask == null || !cache.containsMask(mask)) return null;
        return new MasksGetByIdRequest(mask.getFullId())
                .toObservable()
                .map(new Function<MaskListResponse, Mask>() {
                    @Override
                    public final Mask apply(MaskListResponse response) throws Exception {
                        // The request names a single mask, and the first mask in the response is
                        // taken.
                        return response.masks.get(0);
                    }
                })
                .doOnNext(new Consumer<Mask>() {
                    @Override
                    public final void accept(Mask serverMask) throws Exception {
                        if (serverMask.getVersion() > mask.getVersion()) {
                            cache.updateMask(mask);
                        }
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Метод для загрузки маски, реализующий проверку на
     * существование геометрии через файловый кеш
     */
    public final Observable<RxFileDownloader.Result> downloadMask(final Mask mask) {
        // flatMap runs MaskDownloadFunction on the io scheduler each time the stream is
        // subscribed.
        final Observable<RxFileDownloader.Result> maskObservable = Observable.just(mask)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new MaskDownloadFunction(this, mask));

        // The shared model stream: every mask download also waits on the engine model.
        final Observable<RxFileDownloader.Result> catalogObservable = loadModel();

        io.reactivex.functions.BiFunction<RxFileDownloader.Result, RxFileDownloader.Result, RxFileDownloader.Result> combiner
                = new io.reactivex.functions.BiFunction<RxFileDownloader.Result, RxFileDownloader.Result, RxFileDownloader.Result>() {
            @Override
            public final RxFileDownloader.Result apply(RxFileDownloader.Result mask, RxFileDownloader.Result catalog) throws Exception {

                // Если обе загрузки в процессе, выбирается наименьший прогресс,
                // иначе - модель, если она ещё загружается
                if (mask.isInProgress() && catalog.isInProgress()) {
                    // E.g. mask at 0.4 and model at 0.7 emit the mask result. A finished mask with
                    // the model at 0.7 emits the model result. Once the model is done, the mask
                    // results pass through.
                    return mask.progress < catalog.progress
                            ? mask
                            : catalog;
                } else {
                    return catalog.isInProgress()
                            ? catalog
                            : mask;
                }
            }
        };

        io.reactivex.internal.functions.ObjectHelper.requireNonNull(maskObservable, "source1 is null");
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(catalogObservable, "source2 is null");
        Function combinerFunction = io.reactivex.internal.functions.Functions.toFunction(combiner);
        int bufferSize = io.reactivex.Flowable.bufferSize();
        // Works as combineLatest over the two sources: nothing is emitted until each has produced
        // one result, and from then on every new result from either source is combined with the
        // other's latest.
        ObservableSource[] sources = {maskObservable, catalogObservable};
        io.reactivex.internal.functions.ObjectHelper.requireNonNull(sources, "sources is null");
        Observable combined;
        if (sources.length == 0) {
            combined = io.reactivex.plugins.RxJavaPlugins.onAssembly(io.reactivex.internal.operators.observable.ObservableEmpty.INSTANCE);
        } else {
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(combinerFunction, "combiner is null");
            io.reactivex.internal.functions.ObjectHelper.requireNonNull(bufferSize, "bufferSize");
            // The buffer is twice the default size and errors are not delayed, so a failure in
            // either source ends the combined stream at once.
            combined = io.reactivex.plugins.RxJavaPlugins.onAssembly(new ObservableCombineLatest(sources, null, combinerFunction, bufferSize << 1, false));
        }
        return combined
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Метод для загрузки модели масок.
     */
    public final synchronized Observable<RxFileDownloader.Result> loadModel() {
        // Repeated calls share the same stream until it fails or is cancelled. After completion it
        // stays cached, so later subscribers receive the replayed last result instead of
        // triggering a new request.
        if (catalogObservable == null) {
            catalogObservable = new MasksGetModel(CameraRender.getVersion()).toObservable()
                    .doOnNext(MasksGetModel.RESPONSE_CONSUMER)
                    .flatMap(modelFunction)
                    .map(completeProgress)
                    .replay(1)
                    .autoConnect(1, new Consumer<io.reactivex.disposables.Disposable>() {
                        @Override
                        public final void accept(io.reactivex.disposables.Disposable subscription) throws Exception {
                            setDisposable(subscription);
                        }
                    })
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public final void accept(Throwable throwable) throws Exception {
                            // An error clears the cached stream so that the next loadModel call
                            // builds a new request.
                            catalogObservable = null;
                            setDisposable(null);
                        }
                    })
                    .doOnComplete(new io.reactivex.functions.Action() {
                        @Override
                        public final void run() throws Exception {
                            // On completion only the stored Disposable is dropped; the stream
                            // itself stays cached for replay.
                            setDisposable(null);
                        }
                    })
                    .doOnDispose(new io.reactivex.functions.Action() {
                        @Override
                        public final void run() throws Exception {
                            setDisposable(null);
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        }
        return catalogObservable;
    }


    /**
     * Метод для отмены текущей загрузки модели.
     */
    public final synchronized void cancelLoad() {
        // Without an active connection nothing is cancelled and the cached stream is kept, e.g. a
        // completed model stream still replays its result.
        if (disposable != null) {
            disposable.dispose();
            catalogObservable = null;
        }
    }

    /**
     * Synchronised like loadModel and cancelLoad, because the stream callbacks that call it can
     * run on other threads.
     */
    private synchronized void setDisposable(io.reactivex.disposables.Disposable disposable) {
        this.disposable = disposable;
    }

    /**
     * Метод для очистки кеша.
     */
    public final synchronized void clearAll() {
        // Removes the stored catalog and the local mask cache, then cancels any model download.
        // The stream is reset even when no download was active, so the next loadModel starts a new
        // request.
        CacheManager.INSTANCE.remove("masks_catalog");
        cache.clear();

        cancelLoad();
        catalogObservable = null;
    }
}
