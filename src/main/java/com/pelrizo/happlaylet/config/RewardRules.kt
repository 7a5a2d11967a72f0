/*
 * Builds each reward rule once, when this object is first accessed, from GameConfig keys. A switch
 * is on when its integer value is above zero. A delay is base plus Math.random() times range, so
 * it falls in [base, base+range). The random delay is drawn once and then kept for the whole
 * process. The values are held in vals, so if the config is not yet available on first access,
 * every rule keeps its defaults even after GameConfig later loads. Defaults differ per rule, so a
 * key absent from the document can leave a rule on.
 */
package com.pelrizo.happlaylet.config

//奖励配置类
object RewardRules {
    /**
     * Off unless djdbpsw is set above 0. With both delay keys missing, the delay is 0 + random*0 =
     * 0.
     */
    val bannerRule = RewardRule(
        //开关
        GameConfig.getIntConfig("djdbpsw", 0) > 0,
        //概率
        GameConfig.getIntConfig("djdbpch", 100),
        //延迟
        GameConfig.getFloatConfig(
            "djdbpds", 0f
        ) + Math.random() * GameConfig.getFloatConfig("djdbpde", 0f),
        0
    )



    /**
     * Defaults give a rule that is on, with rate 100 and zero delay.
     */
    val tbRule = RewardRule(
        //马上提现开关
        GameConfig.getIntConfig("djtbos", 1) > 0,
        GameConfig.getIntConfig("djtbor", 100),
        //立即获取延迟时间（s）
        GameConfig.getFloatConfig(
            "djtbods", 0f
        ) + Math.random() * GameConfig.getFloatConfig("djtbode", 0f),
        0
    )

    val rdsRule = RewardRule(
        //搜索开关
        GameConfig.getIntConfig("djrdss", 1) > 0,
        //搜索概率
        GameConfig.getIntConfig("djrdsr", 100),
        //搜索的延迟时间
        GameConfig.getFloatConfig(
            "djrdsds", 0f
        ) + Math.random() * GameConfig.getFloatConfig("djrdsde", 0f),
        0
    )

    /**
     * The fifth argument, num, comes from djdbcknmnt with default 1. The mix flag defaults to off
     * because its default of 0 fails the > 0 test.
     */
    val dbckRule = RewardRule(
        //挂件诱导提现开关
        GameConfig.getIntConfig("djdbckswnt", 1) > 0,
        //诱导概率
        GameConfig.getIntConfig("djdbckrtnt", 100),
        //延迟时间
        GameConfig.getFloatConfig("djdbckds", 0f) + Math.random() * GameConfig.getFloatConfig(
            "djdbckde",
            0f
        ),
        0,
        //红包钱数
        GameConfig.getIntConfig("djdbcknmnt", 1),

        //是否开启混合模式，是否额外展示一次Banner。
        GameConfig.getIntConfig("djdbckmxeb", 0) > 0
    )

    val whdwRule = RewardRule(
        //温和提醒诱导提现开关
        GameConfig.getIntConfig("djwhdwswnt", 1) > 0,
        //诱导概率
        GameConfig.getIntConfig("djwhdwrtnt", 100),
        //延迟时间
        GameConfig.getFloatConfig("djwhdwds", 0f) + Math.random() * GameConfig.getFloatConfig(
            "djwhdwde",
            0f
        ),
        0,
        //红包钱数
        GameConfig.getIntConfig("djwhdwnmnt", 3),
        //是否开启混合模式，是否额外展示一次Banner。
        GameConfig.getIntConfig("djwhdwmxeb", 0) > 0

    )

    val ccrcRule = RewardRule(
        //规则函数版诱导提现开关
        GameConfig.getIntConfig("djccrcswnt", 1) > 0,
        //诱导概率
        GameConfig.getIntConfig("djccrcrtnt", 100),
        //延迟时间
        GameConfig.getFloatConfig("djccrcds", 0f) + Math.random() * GameConfig.getFloatConfig(
            "djccrcde",
            0f
        ),
        0,
        //红包钱数
        GameConfig.getIntConfig("djccrcnmnt", 3),

        //是否开启混合模式，是否额外展示一次Banner。
        GameConfig.getIntConfig("djccrcmxeb", 0) > 0
    )

    /**
     * Unlike dbckRule, whdwRule and ccrcRule, this rule's mix flag defaults to on (default 1).
     */
    val rdrcRule = RewardRule(
        //搜索诱导提现开关
        GameConfig.getIntConfig("djrdrcswnt", 1) > 0,
        //诱导概率
        GameConfig.getIntConfig("djrdrcrtnt", 100),
        //延迟时间
        GameConfig.getFloatConfig("djrdrcds", 0f) + Math.random() * GameConfig.getFloatConfig(
            "djrdrcde",
            0f
        ),
        0,
        //红包钱数
        GameConfig.getIntConfig("djrdrcnmnt", 3),

        //是否开启混合模式，是否额外展示一次Banner。
        GameConfig.getIntConfig("djrdrcmxeb", 1) > 0
    )

    /**
     * The amount defaults to 0 here, while the mix flag defaults to on.
     */
    val swdwRule = RewardRule(
        //摇一摇诱导提现开关
        GameConfig.getIntConfig("djswdwswnt", 1) > 0,
        //诱导概率
        GameConfig.getIntConfig("djswdwrtnt", 100),
        //延迟时间
        GameConfig.getFloatConfig("djswdwds", 0f) + Math.random() * GameConfig.getFloatConfig(
            "djswdwde",
            0f
        ),
        0,
        //红包钱数
        GameConfig.getIntConfig("djswdwnmnt", 0),

        //是否开启混合模式，是否额外展示一次Banner。
        GameConfig.getIntConfig("djswdwmxeb", 1) > 0
    )

    /**
     * The fourth argument, redCount, comes from trcbgct with default 1. The default delay is 0.5 +
     * random*0.5, so a random value of 0.4 gives 0.7, and the result always lies in [0.5, 1.0).
     */
    val rbocpRule = RewardRule(
        //开关
        GameConfig.getIntConfig("trcbgcp", 1) > 0,
        //概率
        GameConfig.getIntConfig("trcbg", 50),
        //延迟
        GameConfig.getFloatConfig(
            "trcbgd", 0.5f
        ) + Math.random() * GameConfig.getFloatConfig("trcbgr", 0.5f),
        //时间 单位s
        GameConfig.getIntConfig("trcbgct", 1)
    )


    /**
     * The rate defaults to 0. The delay defaults to 0.1 + random*0.3, which lies in [0.1, 0.4);
     * for example, a random value of 0.5 gives 0.25.
     */
    val rgocpRule = RewardRule(
        //开关
        GameConfig.getIntConfig("rbocp", 1) > 0,
        //概率
        GameConfig.getIntConfig("rbocpg", 0),
        //延迟 百分比
        GameConfig.getFloatConfig(
            "rbocpn", 0.1f
        ) + Math.random() * GameConfig.getFloatConfig("rbocpr", 0.3f),
        //时间 单位s
        GameConfig.getIntConfig("rbocpt", 1)
    )

}
