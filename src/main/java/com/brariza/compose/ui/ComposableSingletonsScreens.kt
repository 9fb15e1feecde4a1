/*
 * Holds one shared Compose lambda instance for each screen content block. Each instance is built
 * once by the runtime's composableLambdaInstance from a fixed integer key, a false flag and a
 * ScreensLambdaN block. All fields belong to one Kotlin object, so the first read of any field
 * initializes every field in declaration order, and later reads return those same instances.
 * Because screens pass these fields rather than new lambdas, a slot receives a value with the same
 * identity on every recomposition. Each instance is cast to the function shape its slot expects: a
 * plain (Composer, Int) form, or a RowScope, ColumnScope or LazyItemScope receiver placed first.
 */
package com.brariza.compose.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

// Shared composable lambda instances used by the screens; each keeps a fixed key.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ScreensKt` {
    /**
     * The cast is unchecked, which is why the object carries UNCHECKED_CAST. Erasure means only
     * the raw Function2 interface is verified at runtime, so if the block expects a different
     * shape, the failure appears only when a slot invokes it. The key is the group key the runtime
     * starts whenever this instance is invoked. If the key is edited, content already composed
     * under it no longer matches, and its remembered state is dropped. This field wraps
     * ScreensLambda1, but later fields show that field numbers and block suffixes do not line up.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -276487136,
            false,
            ScreensLambda1
        ) as Function2<Composer, Int, Unit>
    /**
     * Wraps ScreensLambda42, not ScreensLambda2. Field numbers and block suffixes are independent,
     * so trace a field by the block name it passes, never by matching digits.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            981240791,
            false,
            ScreensLambda42
        ) as Function2<Composer, Int, Unit>
    /**
     * This is the first RowScope-receiver entry. A caller must pass a RowScope as the first
     * argument, so this value fits only row-scoped composable slots and cannot be used where the
     * plain two-argument form is expected.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -882752438,
            false,
            ScreensLambda53
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda64. From lambda_2 to lambda_9 the suffix rises by 11 each
     * time: 42, 53, 64, 75, 86, 97, 108, 119.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1736177790,
            false,
            ScreensLambda64
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda75. All fields share one object initializer, so an
     * exception thrown while building any entry makes the whole object fail on access, not just
     * this field.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            2059232851,
            false,
            ScreensLambda75
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda86. The Int argument is the change-flags value the
     * Compose runtime passes along through composable calls; screen code does not choose it.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1900831762,
            false,
            ScreensLambda86
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda97. The false argument is the same in every entry; it is
     * the runtime's tracked flag for the instance.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -501699288,
            false,
            ScreensLambda97
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda108, the next-to-last value in the step-of-11 run.
     */
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1832458377,
            false,
            ScreensLambda108
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda119. After this field the suffix wraps around, and
     * lambda_10 takes ScreensLambda2.
     */
    internal val lambda_9: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            2116024892,
            false,
            ScreensLambda119
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda2. The step of 11 resumes from here through lambda_13 (2,
     * 13, 24, 35). Renumbering fields never forces a block to be renamed, because nothing links
     * the two.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            446790441,
            false,
            ScreensLambda2
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda13. Later, lambda_110 skips suffix 13 because this field
     * already uses it.
     */
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -883968648,
            false,
            ScreensLambda13
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda24. For the same reason, lambda_120 later skips suffix
     * 24.
     */
    internal val lambda_12: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1230452675,
            false,
            ScreensLambda24
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda35, which ends the step-of-11 run. From lambda_14 onward
     * the suffixes rise by one and skip any value already taken above. For example, lambda_20
     * jumps from 41 to 43 because lambda_2 holds 42.
     */
    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            889993632,
            false,
            ScreensLambda35
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda36, which starts the rising-by-one run.
     */
    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            472196425,
            false,
            ScreensLambda36
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda37. Its identity is fixed for the life of the process,
     * because object properties are assigned only once.
     */
    internal val lambda_15: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -44015169,
            false,
            ScreensLambda37
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda38.
     */
    internal val lambda_16: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1397267262,
            false,
            ScreensLambda38
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda39.
     */
    internal val lambda_17: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            139949213,
            false,
            ScreensLambda39
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda40.
     */
    internal val lambda_18: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            2111899782,
            false,
            ScreensLambda40
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda41.
     */
    internal val lambda_19: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -355487464,
            false,
            ScreensLambda41
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda43. Suffix 42 is skipped because lambda_2 already wraps
     * it.
     */
    internal val lambda_20: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            521202150,
            false,
            ScreensLambda43
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda44. Passing it to a plain two-argument slot would not
     * type-check, because the declared type requires a RowScope first.
     */
    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            646032203,
            false,
            ScreensLambda44
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda45.
     */
    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1057138714,
            false,
            ScreensLambda45
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda46.
     */
    internal val lambda_23: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1993582175,
            false,
            ScreensLambda46
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda47.
     */
    internal val lambda_24: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            339138618,
            false,
            ScreensLambda47
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda48.
     */
    internal val lambda_25: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            124970965,
            false,
            ScreensLambda48
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda49. It sits between plain entries, so the receiver type
     * cannot be inferred from a field's neighbours; read each declared type.
     */
    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            563127752,
            false,
            ScreensLambda49
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda50.
     */
    internal val lambda_27: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1255755870,
            false,
            ScreensLambda50
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda51.
     */
    internal val lambda_28: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            2137407356,
            false,
            ScreensLambda51
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda52.
     */
    internal val lambda_29: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -32056923,
            false,
            ScreensLambda52
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda54. Suffix 53 is skipped because lambda_3 wraps it.
     */
    internal val lambda_30: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -736917244,
            false,
            ScreensLambda54
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda55.
     */
    internal val lambda_31: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1441777565,
            false,
            ScreensLambda55
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda56.
     */
    internal val lambda_32: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -2146637886,
            false,
            ScreensLambda56
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda57.
     */
    internal val lambda_33: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1175980248,
            false,
            ScreensLambda57
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda58.
     */
    internal val lambda_34: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1832058257,
            false,
            ScreensLambda58
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda59.
     */
    internal val lambda_35: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -16037940,
            false,
            ScreensLambda59
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda60.
     */
    internal val lambda_36: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -623404895,
            false,
            ScreensLambda60
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda61. It is the first of two adjacent row-scoped entries.
     */
    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -168663149,
            false,
            ScreensLambda61
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda62.
     */
    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            574708834,
            false,
            ScreensLambda62
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda63.
     */
    internal val lambda_39: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -442039641,
            false,
            ScreensLambda63
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda65. Suffix 64 is skipped because lambda_4 wraps it.
     */
    internal val lambda_40: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1951656968,
            false,
            ScreensLambda65
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda66.
     */
    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            2064138236,
            false,
            ScreensLambda66
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda67.
     */
    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -814924533,
            false,
            ScreensLambda67
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda68.
     */
    internal val lambda_43: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1342334480,
            false,
            ScreensLambda68
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda69.
     */
    internal val lambda_44: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            296150315,
            false,
            ScreensLambda69
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda70.
     */
    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1173174808,
            false,
            ScreensLambda70
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda71.
     */
    internal val lambda_46: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1511478255,
            false,
            ScreensLambda71
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda72.
     */
    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1014108695,
            false,
            ScreensLambda72
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda73.
     */
    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1673600552,
            false,
            ScreensLambda73
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda74.
     */
    internal val lambda_49: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -183890557,
            false,
            ScreensLambda74
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda76. Suffix 75 is skipped because lambda_5 wraps it.
     */
    internal val lambda_50: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1046814894,
            false,
            ScreensLambda76
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda77.
     */
    internal val lambda_51: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1710141701,
            false,
            ScreensLambda77
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda78.
     */
    internal val lambda_52: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -560309414,
            false,
            ScreensLambda78
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda79.
     */
    internal val lambda_53: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            589522873,
            false,
            ScreensLambda79
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda80.
     */
    internal val lambda_54: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1739355160,
            false,
            ScreensLambda80
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda81.
     */
    internal val lambda_55: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1125276612,
            false,
            ScreensLambda81
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda82.
     */
    internal val lambda_56: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -717785933,
            false,
            ScreensLambda82
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda83. It starts a run of four row-scoped entries that ends
     * at lambda_60.
     */
    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -910259138,
            false,
            ScreensLambda83
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda84.
     */
    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1680967876,
            false,
            ScreensLambda84
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda85.
     */
    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1321925695,
            false,
            ScreensLambda85
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda87. Suffix 86 is skipped because lambda_6 wraps it.
     */
    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            568533743,
            false,
            ScreensLambda87
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda88.
     */
    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            392882145,
            false,
            ScreensLambda88
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda89.
     */
    internal val lambda_62: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -426193189,
            false,
            ScreensLambda89
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda90.
     */
    internal val lambda_63: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -892609852,
            false,
            ScreensLambda90
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda91.
     */
    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -578163277,
            false,
            ScreensLambda91
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda92.
     */
    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1608752190,
            false,
            ScreensLambda92
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda93.
     */
    internal val lambda_66: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            938565575,
            false,
            ScreensLambda93
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda94.
     */
    internal val lambda_67: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            453831650,
            false,
            ScreensLambda94
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda95.
     */
    internal val lambda_68: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1213168324,
            false,
            ScreensLambda95
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda96.
     */
    internal val lambda_69: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            843742157,
            false,
            ScreensLambda96
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda98. Suffix 97 is skipped because lambda_7 wraps it.
     */
    internal val lambda_70: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            72224424,
            false,
            ScreensLambda98
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda99.
     */
    internal val lambda_71: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            920788909,
            false,
            ScreensLambda99
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda100.
     */
    internal val lambda_72: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1623982712,
            false,
            ScreensLambda100
        ) as Function2<Composer, Int, Unit>
    /**
     * This is the only ColumnScope-receiver entry, wrapping ScreensLambda101. It must be invoked
     * with a ColumnScope first, so it can go only to column-scoped slots, never to the RowScope
     * ones.
     */
    internal val lambda_73: Function3<ColumnScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            498378171,
            false,
            ScreensLambda101
        ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * This is the only LazyItemScope-receiver entry, wrapping ScreensLambda102. A LazyItemScope
     * must be supplied as the first argument, so it fits only lazy-list item slots that have that
     * receiver.
     */
    internal val lambda_74: Function3<LazyItemScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -49984439,
            false,
            ScreensLambda102
        ) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda103.
     */
    internal val lambda_75: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1991133989,
            false,
            ScreensLambda103
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda104.
     */
    internal val lambda_76: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1782057655,
            false,
            ScreensLambda104
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda105.
     */
    internal val lambda_77: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            937210718,
            false,
            ScreensLambda105
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda106.
     */
    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -977056186,
            false,
            ScreensLambda106
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda107.
     */
    internal val lambda_79: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -430722378,
            false,
            ScreensLambda107
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda109. Suffix 108 is skipped because lambda_8 wraps it.
     */
    internal val lambda_80: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -156610081,
            false,
            ScreensLambda109
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda110.
     */
    internal val lambda_81: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -393227906,
            false,
            ScreensLambda110
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda111.
     */
    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            735865102,
            false,
            ScreensLambda111
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda112.
     */
    internal val lambda_83: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            897563798,
            false,
            ScreensLambda112
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda113.
     */
    internal val lambda_84: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1336500051,
            false,
            ScreensLambda113
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda114.
     */
    internal val lambda_85: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            261018664,
            false,
            ScreensLambda114
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda115.
     */
    internal val lambda_86: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1288795695,
            false,
            ScreensLambda115
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda116.
     */
    internal val lambda_87: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            395252691,
            false,
            ScreensLambda116
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda117.
     */
    internal val lambda_88: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1401268772,
            false,
            ScreensLambda117
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda118.
     */
    internal val lambda_89: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1292897729,
            false,
            ScreensLambda118
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda120. Suffix 119 is skipped because lambda_9 wraps it.
     */
    internal val lambda_90: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1445059411,
            false,
            ScreensLambda120
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda121.
     */
    internal val lambda_91: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1843891804,
            false,
            ScreensLambda121
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda122.
     */
    internal val lambda_92: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -243091009,
            false,
            ScreensLambda122
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda123.
     */
    internal val lambda_93: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1304760781,
            false,
            ScreensLambda123
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda124.
     */
    internal val lambda_94: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1290510636,
            false,
            ScreensLambda124
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda125. It starts three row-scoped entries in a row.
     */
    internal val lambda_95: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1838053251,
            false,
            ScreensLambda125
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda126.
     */
    internal val lambda_96: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            749746826,
            false,
            ScreensLambda126
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda127.
     */
    internal val lambda_97: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1803720487,
            false,
            ScreensLambda127
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda128.
     */
    internal val lambda_98: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1962707042,
            false,
            ScreensLambda128
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda129, the highest suffix used. Across all 129 fields,
     * each of ScreensLambda1 through ScreensLambda129 is wrapped exactly once.
     */
    internal val lambda_99: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            359426297,
            false,
            ScreensLambda129
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda3. The suffix wraps back to the low numbers still
     * unused: 3 to 34, minus 13 and 24.
     */
    internal val lambda_100: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -594595954,
            false,
            ScreensLambda3
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda4.
     */
    internal val lambda_101: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1733151388,
            false,
            ScreensLambda4
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda5.
     */
    internal val lambda_102: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            333553011,
            false,
            ScreensLambda5
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda6.
     */
    internal val lambda_103: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1242779057,
            false,
            ScreensLambda6
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda7. It opens the longest run of row-scoped entries, which
     * continues through lambda_125.
     */
    internal val lambda_104: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1913632805,
            false,
            ScreensLambda7
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda8.
     */
    internal val lambda_105: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -304668495,
            false,
            ScreensLambda8
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda9.
     */
    internal val lambda_106: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1261388005,
            false,
            ScreensLambda9
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda10.
     */
    internal val lambda_107: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            795989852,
            false,
            ScreensLambda10
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda11.
     */
    internal val lambda_108: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            680282077,
            false,
            ScreensLambda11
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda12.
     */
    internal val lambda_109: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            2041743831,
            false,
            ScreensLambda12
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda14. Suffix 13 is skipped because lambda_11 wraps it.
     */
    internal val lambda_110: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            499302976,
            false,
            ScreensLambda14
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda15.
     */
    internal val lambda_111: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1119626626,
            false,
            ScreensLambda15
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda16.
     */
    internal val lambda_112: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -797394517,
            false,
            ScreensLambda16
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda17.
     */
    internal val lambda_113: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -2083107785,
            false,
            ScreensLambda17
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda18.
     */
    internal val lambda_114: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1869439751,
            false,
            ScreensLambda18
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda19.
     */
    internal val lambda_115: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -951769154,
            false,
            ScreensLambda19
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda20.
     */
    internal val lambda_116: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            951894524,
            false,
            ScreensLambda20
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda21.
     */
    internal val lambda_117: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1026734506,
            false,
            ScreensLambda21
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda22.
     */
    internal val lambda_118: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1845552993,
            false,
            ScreensLambda22
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda23.
     */
    internal val lambda_119: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1678600866,
            false,
            ScreensLambda23
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda25. Suffix 24 is skipped because lambda_12 wraps it.
     */
    internal val lambda_120: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1294279403,
            false,
            ScreensLambda25
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda26.
     */
    internal val lambda_121: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            2113097890,
            false,
            ScreensLambda26
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda27.
     */
    internal val lambda_122: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1946145763,
            false,
            ScreensLambda27
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda28.
     */
    internal val lambda_123: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1067595946,
            false,
            ScreensLambda28
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda29.
     */
    internal val lambda_124: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1010681005,
            false,
            ScreensLambda29
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda30. It closes the long row-scoped run.
     */
    internal val lambda_125: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1673160124,
            false,
            ScreensLambda30
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda31.
     */
    internal val lambda_126: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1258010192,
            false,
            ScreensLambda31
        ) as Function2<Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda32.
     */
    internal val lambda_127: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            1965218311,
            false,
            ScreensLambda32
        ) as Function2<Composer, Int, Unit>
    /**
     * Row-scoped, wrapping ScreensLambda33.
     */
    internal val lambda_128: Function3<RowScope, Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -616125658,
            false,
            ScreensLambda33
        ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Plain content, wrapping ScreensLambda34. It is the last field assigned, so it is ready only
     * once every entry above has been built without throwing.
     */
    internal val lambda_129: Function2<Composer, Int, Unit> =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1828110762,
            false,
            ScreensLambda34
        ) as Function2<Composer, Int, Unit>
}
