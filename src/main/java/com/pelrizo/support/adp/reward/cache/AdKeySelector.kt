/*
 * Chooses which ad entries to request next from per-network AdInfo lists, using one shared key
 * list for two modes. startObAdData or startObAdDataWithAdn hands adIds to an AdCacheLoader, and
 * the map its callback receives is passed to getExploreStreamLoadAdKeys or
 * getWeightStreamLoadAdKeys. The explore path samples each list at random strides, and the weight
 * path samples around the weightBidding price. Both paths then drop entries priced below
 * cacheMaxBidding when it is set, remove ads already in the reward cache and sort the rest with
 * AdKeyComparator.
 */
package com.pelrizo.support.adp.reward.cache

import com.pelrizo.support.ad.base.AdInfo
import com.pelrizo.support.ad.base.event.PriceUtil
import com.pelrizo.support.adp.cache2.AdCacheLoader
import com.pelrizo.support.adp.reward.AdConfig
import com.pelrizo.support.adp.reward.RewardAdManager
import kotlin.math.pow
import kotlin.random.Random

/**
 * ## 开始ObAd 多层接口请求
 * 根据 ADKey列表，主要是ADKey ，无论是加权还是竞价都用同一个广告 Key 列表
 *
 * ## 但是第一层竞价和第二层广告加权是分流的
 * - 第一层竞价 ，相当于探索流 (第一层和探索流是一样的,要注意 等于边界) ，所有层随机一次，如果本层随机到，边界失效，强行跳出到下一层，
 * - 上流：具体需要看 [AdConfig.upStreamIndex]
 */
class AdKeySelector(
    val adIds:List<String>,
    val cacheMaxBidding:String?,
    val weightBidding:String?,
) {

    /**
     * Builds steps floor(1.1^i) for i = 1..count, so steps grow slowly: i = 1..7 give 1 (1.1^7 ≈
     * 1.95) and i = 8 gives 2; count 0 yields an empty list.
     */
    private fun esayHardAddValue(count:Int):List<Int>{
        val list = arrayListOf<Int>()
       for (i in 1..count){
           list.add(1.1.pow(i).toInt())
       }
        return list
    }
    /**
     * ## 从未缓存的里面取 ，探索流加载使用
     */

    private fun getExploreStreamLoadAdKeysNoCache(adMInfos:MutableMap<String,List<AdInfo>>):MutableList<AdInfo>{
        val resultData = arrayListOf<AdInfo>()
        adMInfos.forEach { (key, value) ->
            var index = 0
            // The first pick lands at a random index in [0, exploreTopRandom); if that index is
            // past the end of the list, nothing is added here.
            index+= Random.nextInt(AdConfig.exploreTopRandom)//随机起始层
            if (index < value.size){
                resultData.add(value[index])
            }

            // Strides forward while a full maximum step still fits, e.g. size 10, start 1, max 3
            // and steps of 2 add indices 3, 5 and 7, then stop because 7 is not below 7.
            while (index < (value.size - AdConfig.exploreLayerRandomMax)){
                var step = AdConfig.exploreLayerRandomMin
                // If nextInt rejects the range, which it does when min is not below max, the step
                // stays at exploreLayerRandomMin.
                try {
                    step = Random.nextInt(AdConfig.exploreLayerRandomMin, AdConfig.exploreLayerRandomMax)
                }catch(e:Throwable){
                }
                index+= step
                if (index  < value.size){
                    resultData.add(value[index])
                }
            }
            // After stepping stops, every entry past the last picked index is taken, which adds 8
            // and 9 in the example above.
            if (index < value.size)
            for(i in (index + 1) until value.size){
                resultData.add(value[i])
            }
            // Entries not yet picked are still added when their price equals weightBidding.
            value.forEach { adInfo ->
                val add = adInfo
                if (add !in resultData  ){
                    if (PriceUtil.toPrice(add.or) == PriceUtil.toPrice(weightBidding) ){
                        resultData.add(add)
                    }
                }
            }
        }
        return resultData
    }

    /**
     * 计算顺序
     *  1） 上浮前光的跑层找到最高
     *  2） 大于 1 再往上移动
     *  3） 根路径 0 或者 1 不在计算，
     *
     *  4） 向下计算要大于目标值
     */
    private fun getWeightStreamLoadAdKeysNoCache(adMInfos:MutableMap<String,List<AdInfo>>):MutableList<AdInfo>{
        val resultData = arrayListOf<AdInfo>()
        // Without a weight bid there is no price to split around, so nothing is selected.
        if(weightBidding.isNullOrBlank()) {
            return arrayListOf()
        }
        adMInfos.forEach { (adnName,value) ->
            val upStream = arrayListOf<AdInfo>()
            val downStream = arrayListOf<AdInfo>()
            // Splits each network's list, keeping its order, into entries priced at or above
            // weightBidding and entries priced below it.
            value.forEach { ad ->
                if (PriceUtil.toPrice(ad.or) >= PriceUtil.toPrice(weightBidding)){
                    upStream.add(ad)
                }else{
                    downStream.add(ad)
                }
            }
            //上流
            var index = upStream.lastIndex
            if (upStream.isNotEmpty())
                resultData.add(upStream.last())
            esayHardAddValue(AdConfig.upStreamIndex).forEach { step ->
                index -= step
                if (upStream.size > index && index >= 0)
                    resultData.add(upStream[index])
            }
            //下流
            var down_index = 0
            // Takes the first below-bid entry and then walks forward by downStreamIndex steps
            // while the index is in range, so steps of 1 give indices 0, 1, 2 and so on.
            if (downStream.isNotEmpty())
                resultData.add(downStream[down_index])
            esayHardAddValue(AdConfig.downStreamIndex).forEach {step ->
                down_index += step
                if (downStream.size > down_index && down_index > 0){
                    resultData.add(downStream[down_index])
                }
            }
        }
        return resultData
    }

    /**
     * Edits the passed list in place and returns that same list.
     */
    private fun sortByAdkeys(resultData:MutableList<AdInfo>):MutableList<AdInfo>{
        //移除已经在激励缓存中的同一个广告
        resultData.iterator().run {
            while(hasNext()){
                val ad = next()
                if(run {
                        var del =  false
                        RewardAdManager.getRewardClientWrapper().forEach {
                            if (
                                it.wrapper.adInfo.let {
                                        i->
                                    i.sid == ad.sid
                                    &&
                                    i.adSlot == ad.adSlot
                                    &&
                                    i.adKey == ad.adKey
                                }
                            ){
                                //同一个广告
                                del = true
                            }
                        }
                        del
                    }){
                    this.remove()
                }
            }
        }
        //排序
        if(resultData.size > 1 ) {
            resultData.sortWith(AdKeyComparator())
        }
        return resultData
    }

    /**
     * ## 获取探索流要加载的 Ad Key
     */
    fun getExploreStreamLoadAdKeys(adMInfos:MutableMap<String,List<AdInfo>>):List<AdInfo>{

        // With cacheMaxBidding set, only entries priced at or above it are kept, and the weight
        // path below applies the same floor.
        return sortByAdkeys( if (cacheMaxBidding!=null && cacheMaxBidding.isNotBlank()){
            getExploreStreamLoadAdKeysNoCache(adMInfos).filter {
                PriceUtil.toPrice(it.or) >= PriceUtil.toPrice(cacheMaxBidding)
            }.toMutableList()
        } else{
            getExploreStreamLoadAdKeysNoCache(adMInfos)
        })
    }




    /**
     * ## 获取加权流要加载的 Ad Key
     * 每个广告平台分上流和下流选取
     */
    fun getWeightStreamLoadAdKeys(adMInfos:MutableMap<String,List<AdInfo>>):MutableList<AdInfo>{
        return sortByAdkeys( if (cacheMaxBidding!=null && cacheMaxBidding.isNotBlank()){
            getWeightStreamLoadAdKeysNoCache(adMInfos).filter {
                PriceUtil.toPrice(it.or) >= PriceUtil.toPrice(cacheMaxBidding)
            }.toMutableList()
        } else{
            getWeightStreamLoadAdKeysNoCache(adMInfos)
        })
    }

    /**
     * 开始ObAd 的多层接口请求
     */
    fun startObAdData(callback: ((MutableMap<String, List<AdInfo>>) -> Unit)?=null){
        AdCacheLoader().loadMInfoAd(adIds, AdKeyLoadCallback(callback))
    }

    /**
     * ## 开始ObAd 的多层接口请求
     */
    fun startObAdDataWithAdn(adns:List<String>,callback: ((MutableMap<String, List<AdInfo>>) -> Unit)?=null){
        // adns goes to AdKeyAdnLoadCallback together with the caller's lambda.
        AdCacheLoader().loadMInfoAd(adIds, AdKeyAdnLoadCallback(callback, adns))
    }
}
